/*
 * Holds a monochrome printer bitmap as width, height and a packed byte array; the loaders in this
 * package fill all three through the setters, and the byte order depends on which loader did it.
 */
package ru.torteza.hdw.dev.printer.pos.img;

/**
 * Monochrome image for POS-printer devices
 */
public final class PrnImage {
  private int width;
  private int height;
  /**
   * Stored and returned by reference, not copied; eight pixels per byte, so a 16x8 image holds 16
   * bytes.
   */
  private byte[] data;

  public PrnImage() {
  }

  private PrnImage(int width, int height, byte[] data) {
    this.width = width;
    this.height = height;
    this.data = data;
  }

  public final byte[] getData() {
    return data;
  }

  public final void setData(byte[] data) {
    this.data = data;
  }

  public final int getHeight() {
    return height;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  public final int getWidth() {
    return width;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  /**
   * Counts pixels, not bytes: 16x8 gives 128 while data has 16.
   */
  public final int getPixelCount() {
    return width * height;
  }

  @Override
  public final String toString() {
    // Prints datalen=null while no data is set.
    return "PrnImage{" +
        "width=" + width +
        ", height=" + height +
        ", datalen=" + (data == null ? null : data.length) +
        '}';
  }
}
