/*
 * Declares what a card background strategy must supply: one-step setup, getters and setters for
 * color, corner radius, elevation and maximum elevation, minimum size queries, and padding upkeep.
 * Each per-card method receives the CardView it acts on.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.cardview.widget.CardView;

/**
 * Every per-card call takes the card (the library's CardViewDelegate is not public), so one
 * implementation can serve many cards.
 */
public interface CardViewImpl {

  /**
   * Sets up a card in one call with its starting background color, corner radius, elevation and
   * maximum elevation.
   */
  void initialize(CardView cardView, Context context,
                  ColorStateList backgroundColor, float radius,
                  float elevation, float maxElevation);

  void setMaxElevation(CardView cardView, float maxElevation);

  float getMaxElevation(CardView cardView);

  float getMinWidth(CardView cardView);

  float getMinHeight(CardView cardView);

  void setBackgroundColor(CardView cardView, ColorStateList color);

  ColorStateList getBackgroundColor(CardView cardView);

  /**
   * Takes no card, so it can act only on state shared by all cards.
   */
  void initStatic();

  void setRadius(CardView cardView, float radius);

  float getRadius(CardView cardView);

  void setElevation(CardView cardView, float elevation);

  float getElevation(CardView cardView);

  /**
   * All three padding methods receive just the card, so any new padding must be derived from it.
   */
  void updatePadding(CardView cardView);

  void setCompatPadding(CardView cardView);

  void refreshPadding(CardView cardView);

}
