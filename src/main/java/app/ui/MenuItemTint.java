package app.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;

/**
 * Helper for setting menu item properties, such as icon tint, shortcuts,
 * content description and tooltip.
 */
public final class MenuItemTint
{
   /**
    * Sets the icon tint list. If the item is a {@link SupportMenuItem}, it is
    * set through it, otherwise only on API 26 and newer.
    * @see android.view.MenuItem#setIconTintList(ColorStateList)
    */
   public static void setIconTintList(final MenuItem item, final ColorStateList tint)
   {
      // A SupportMenuItem takes the tint on any API level.
      if (item instanceof SupportMenuItem)
      {
         ((SupportMenuItem)item).setIconTintList(tint);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // Below API 26 a plain MenuItem gets no tint; the call does nothing.
         item.setIconTintList(tint);
      }
   }

   /**
    * Sets the icon tint mode. If the item is a {@link SupportMenuItem}, it is
    * set through it, otherwise only on API 26 and newer.
    * @see android.view.MenuItem#setIconTintMode(PorterDuff.Mode)
    */
   public static void setIconTintMode(final MenuItem item, final PorterDuff.Mode tintMode)
   {
      if (item instanceof SupportMenuItem)
      {
         ((SupportMenuItem)item).setIconTintMode(tintMode);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         item.setIconTintMode(tintMode);
      }
   }

   /**
    * Same rule as the tint setters: below API 26 a plain MenuItem is left unchanged.
    */
   public static void setNumericShortcut(final MenuItem item, final char numericChar, final int numericModifiers)
   {
      if (item instanceof SupportMenuItem)
      {
         ((SupportMenuItem)item).setNumericShortcut(numericChar, numericModifiers);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         item.setNumericShortcut(numericChar, numericModifiers);
      }
   }

   /**
    * Below API 26 a plain MenuItem keeps its content description unchanged.
    */
   public static void setContentDescription(final MenuItem item, final CharSequence contentDescription)
   {
      if (item instanceof SupportMenuItem)
      {
         ((SupportMenuItem)item).setContentDescription(contentDescription);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         item.setContentDescription(contentDescription);
      }
   }

   /**
    * Below API 26 a plain MenuItem keeps its alphabetic shortcut unchanged.
    */
   public static void setAlphabeticShortcut(final MenuItem item, final char alphaChar, final int alphaModifiers)
   {
      if (item instanceof SupportMenuItem)
      {
         ((SupportMenuItem)item).setAlphabeticShortcut(alphaChar, alphaModifiers);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         item.setAlphabeticShortcut(alphaChar, alphaModifiers);
      }
   }

   /**
    * Below API 26 a plain MenuItem gets no tooltip.
    */
   public static void setTooltipText(final MenuItem item, final CharSequence tooltipText)
   {
      if (item instanceof SupportMenuItem)
      {
         ((SupportMenuItem)item).setTooltipText(tooltipText);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         item.setTooltipText(tooltipText);
      }
   }
}
