/*
 * Gives named entry points to the BitmapConverter layouts; each method only forwards the file and
 * returns its PrnImage or passes on its exceptions.
 */
package ru.torteza.hdw.dev.printer.pos.img;

import java.io.File;
import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.WrongImageException;

public final class BitmapLoader {

  /**
   * Column-major: each column takes height/8 bytes, top pixel in the high bit.
   */
  public static PrnImage loadColumns(File file) throws WrongImageException, IOException {
    return BitmapConverter.loadMonochromeColumns(file);
  }

  /**
   * Row-major, eight horizontal pixels per byte; returns null if packing throws.
   */
  public static PrnImage loadTransposed(File file) throws WrongImageException, IOException {
    return BitmapConverter.loadMonochromeTransposed(file);
  }

  private static PrnImage loadDefault(File file) throws WrongImageException, IOException {
    return BitmapConverter.loadMonochrome(file);
  }

  /**
   * Packs 24-row bands, three bytes per column.
   */
  public static PrnImage loadStriped(File file) throws WrongImageException, IOException {
    return BitmapConverter.loadMonochrome24(file);
  }

}
