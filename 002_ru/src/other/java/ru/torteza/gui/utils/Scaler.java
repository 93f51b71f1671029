/*
 * Converts pixel sizes laid out for a reference screen into the current screen size, with one
 * factor per axis; 1280x1024 is set when the class loads.
 */
package ru.torteza.gui.utils;

import java.awt.Dimension;

/**
 * Перемасштабирование
 */
public class Scaler {

  static {
    init(new Dimension(1280, 1024));
  }

  /**
   * Инициализация
   * @param etalon - эталонный размер
   */
  public static void init(Dimension etalon) {
    if (etalon == null) {
      throw new IllegalArgumentException("Нуждаюсь в эталонном размере");
    }
    Dimension current = ScreenUtil.getScreenSize();
    // E.g. on 1920x1080, xScale is 1.5, so x(100) is 150.
    xScale = (float) (current.getWidth() / etalon.getWidth());
    yScale = (float) (current.getHeight() / etalon.getHeight());
  }

  /**
   * These fields have no initializers, which would run after the static block and overwrite the
   * factors.
   */
  private static float xScale;
  private static float yScale;

  public static int x(int width) {
    return Math.round(xScale * width);
  }

  public static int y(int heigth) {
    return Math.round(yScale * heigth);
  }

  public static int x(float width) {
    return Math.round(xScale * width);
  }

  public static int y(float heigth) {
    return Math.round(yScale * heigth);
  }
}
