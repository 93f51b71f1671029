/*
 * Builds fonts of a given size from four base fonts that callers register through the setters,
 * scaling each size by screen width relative to 1280 pixels. The base fonts and the scale are
 * static, so a setter call affects every later create call. Until a base font is set, its create
 * method returns a TimesRoman font instead.
 */
package org.syvovio.gui.util;

import java.awt.Font;

import ru.torteza.gui.utils.ScreenUtil;

public class FontFactory {

   private static FontFactory instance = new FontFactory();

   /**
    * Computed once at class load; on a 1920-pixel-wide screen the scale is 1.5, so createFont(12)
    * gives an 18-point font.
    */
   private static double scale = ScreenUtil.getScreenSize().getWidth() / 1280;

   private static Font regularFont;
   private static Font boldFont;
   private static Font semiboldFont;
   private static Font semiboldCapFont;

   public static FontFactory getInstance() {
      return instance;
   }

   public void setOpenSansRegularFont(Font font) {
      regularFont = font;
   }

   public void setOpenSansBoldFont(Font font) {
      boldFont = font;
   }

   public void setOpenSansSemiboldFont(Font font) {
      semiboldFont = font;
   }

   public void setOpenSansSemiboldCapFont(Font font) {
      semiboldCapFont = font;
   }

   public Font createFont(int size) {
      if (regularFont != null) {
         return regularFont.deriveFont(regularFont.getStyle(),
            (float) (size * scale));
      } else {
         // The fallback size is not scaled, so the same size argument can give a different font
         // size before and after a base font is set.
         return new Font("TimesRoman", Font.PLAIN, size);
      }
   }

   public Font createBoldFont(int size) {
      if (boldFont != null) {
         return boldFont.deriveFont(boldFont.getStyle(),
            (float) (size * scale));
      } else {
         return new Font("TimesRoman", Font.BOLD, size);
      }
   }

   public Font createSemiBoldFont(int size) {
      if (semiboldFont != null) {
         return semiboldFont.deriveFont(semiboldFont.getStyle(),
            (float) (size * scale));
      } else {
         return new Font("TimesRoman", Font.BOLD, size);
      }
   }

   public Font createSemiBoldCapFont(int size) {
      if (semiboldCapFont != null) {
         return semiboldCapFont.deriveFont(semiboldCapFont.getStyle(),
            (float) (size * scale));
      } else {
         return new Font("TimesRoman", Font.BOLD, size);
      }
   }
}
