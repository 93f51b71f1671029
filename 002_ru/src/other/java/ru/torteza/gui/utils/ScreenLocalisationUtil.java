/*
 * Returns the bundle text for textId, or the given text when the bundle yields null.
 */
package ru.torteza.gui.utils;

import ru.torteza.gui.bundle.exbb;

public class ScreenLocalisationUtil {

  public static String chooseText(String text, String textId) {

    String title = exbb.getString(textId);
    if (title == null) {
      title = text;
    }
    return title;
  }

}
