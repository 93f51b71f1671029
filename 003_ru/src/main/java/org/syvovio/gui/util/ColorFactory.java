package org.syvovio.gui.util;

import java.awt.Color;

import org.syvovio.gui.XMLGuiConfig;

public class ColorFactory {

   /**
    * name must not be null; lookup order is hex code, then config name, then Color.getColor.
    */
   public static Color getColor(String name) {
      Color c;

      // Из параметра вида #rrggbb
      if (name.startsWith("#")) {
         // Color.decode throws NumberFormatException for malformed digits after "#".
         return parseHexColor(name);
      }

      // Из именованного значения в config
      c = XMLGuiConfig.getColor(name);
      // A config colour wins over a system property of the same name.
      if (c != null) {
         return c;
      }

      // Обычный цвет
      return Color.getColor(name);
   }

   /**
    * Конвертирует строку в шестнадцатеричном формате в цвет.<br>
    * Формат:<br>
    * #rrggbb - rr, gg, bb от 00 до FF.<br>
    * <br>
    * 
    * @param hex
    *           - строка с шестнадцатеричным кодом цвета,<br>
    *           начинающейся с #
    * @return объект, представляющий цвет<br>
    *         - null, если строка не начинается с #<br>
    * @see Color Пример использования:<br>
    *      Color fr = ColorFactory.parseHexColor("#345967");
    */

   public static Color parseHexColor(String hex) {
      if (hex.startsWith("#")) {
         return Color.decode("0x" + hex.substring(1));
      }

      return null;
   }

}
