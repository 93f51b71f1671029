package ru.torteza.hdw.dev.printer.pos.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ru.torteza.hdw.dev.printer.pos.WrongImageException;

/**
 * Packs an image into 1-bit printer data with one set bit per dark pixel. Padding up to whole
 * bytes is read as white.
 */
final class BitmapConverter {

  private BitmapConverter() {
  }

  /**
   * 8 scan-lines in byte
   * align: vertical by column
   *
   * @param file source file
   * @return prn image object
   * @throws WrongImageException if image width or height over limit
   * @throws IOException file error
   */
  public static PrnImage loadMonochrome(File file) throws WrongImageException, IOException {
    BufferedImage bi = readImage(file);
    PrnImage pi = new PrnImage();
    // Width is rounded up to a multiple of 8, so 10 px becomes 16. pixelGray reports the extra
    // columns as white.
    pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - bi.getWidth() % 8));
    pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));
    System.out.println("WxH=" + pi.getWidth() + "x" + pi.getHeight());
    byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
    // заполняем данные
    for (int i = 0; i < pi.getWidth(); i++) {
      for (int j = 0; j < pi.getHeight(); j++) {
        int avgColor = pixelGray(i, j, bi);
        // Gray below 150 prints as dark. Bytes run in 8-line bands with one byte per column and
        // the top line in bit 7: pixel (3,10) at width 16 sets 0x20 in byte 19.
        if (avgColor < 150) {
          // (j/8)*pi.getWidth() Move by slices for 8 lines
          // set and j % 8 bit
          data[(j / 8) * pi.getWidth() + i] |= (0x80 >> (j % 8));
        }
      }
    }
    pi.setData(data);
    return pi;
  }

  /*
   * 24 scan-lines per band, 3 bytes per column
   */
  public static PrnImage loadMonochrome24(File file) throws WrongImageException, IOException {
    BufferedImage bi = readImage(file);
    PrnImage pi = new PrnImage();
    pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - bi.getWidth() % 8));
    // Height is rounded up to a multiple of 24 so every band holds 3 bytes per column. The total
    // stays width*height/8.
    pi.setHeight(bi.getHeight() + (bi.getHeight() % 24 == 0 ? 0 : 24 - bi.getHeight() % 24));
    System.out.println("WxH=" + pi.getWidth() + "x" + pi.getHeight());
    byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
    // заполняем данные
    for (int i = 0; i < pi.getWidth(); i++) {
      for (int j = 0; j < pi.getHeight(); j++) {
        int avgColor = pixelGray(i, j, bi);
        // Within a band, column i owns bytes 3i..3i+2, top 8 lines first: pixel (2,30) at width 8
        // sets 0x02 in byte 30.
        if (avgColor < 150) {
          // 3 * pi.getWidth() * (j / 24) Move by slices for 24 lines
          // set and j % 8 bit
          data[j % 24 / 8 + i * 3 + 3 * pi.getWidth() * (j / 24)] |= (0x80 >> (j % 8));
        }
      }
    }
    pi.setData(data);
    return pi;
  }

  /**
   * 8 scan-lines in byte
   * align: vertical by column
   *
   * @param file source file
   * @return prn image object
   * @throws WrongImageException if image width or height over limit
   * @throws IOException file error
   */
  public static PrnImage loadMonochromeColumns(File file) throws WrongImageException, IOException {
    BufferedImage bi = readImage(file);
    PrnImage pi = new PrnImage();
    pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - bi.getWidth() % 8));
    pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));
    byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
    // заполняем данные
    for (int i = 0; i < pi.getWidth(); i++) {
      for (int j = 0; j < pi.getHeight(); j++) {
        int avgColor = pixelGray(i, j, bi);
        // Column-major layout: each column takes height/8 consecutive bytes, with the top line of
        // each group in bit 7.
        if (avgColor < 150) {
          data[pi.getHeight() * i / 8 + j / 8] |= (0x80 >> (j % 8));
        }
      }
    }
    pi.setData(data);
    return pi;
  }

  public static PrnImage loadMonochromeTransposed(File file)
      throws WrongImageException, IOException {
    BufferedImage bi = readImage(file);
    PrnImage pi = new PrnImage();
    pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - bi.getWidth() % 8));
    pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));
    byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
    try {
      // заполняем данные
      for (int i = 0; i < pi.getHeight(); i++) {
        for (int j = 0; j < pi.getWidth(); j++) {
          int avgColor = pixelGray(j, i, bi);
          // Row-major layout: each row takes width/8 bytes, with the leftmost pixel in bit 7.
          if (avgColor < 150) {
            data[pi.getWidth() * i / 8 + j / 8] |= (0x80 >> (j % 8));
          }
        }
      }
    } catch (Exception e) {
      return null;
    }
    pi.setData(data);
    return pi;
  }

  /**
   * Luma with weights 0.3/0.59/0.11 gives 0..255 with alpha ignored, so pure red gives 76 and
   * prints. Points outside the source return 0xFFFFFF, which is above the threshold, so padding
   * stays blank.
   */
  private static int pixelGray(int i, int j, BufferedImage bi) {
    if (i < bi.getWidth() && j < bi.getHeight()) {
      int color = bi.getRGB(i, j) & 0xFFFFFF;
      return (int) (((color >> 16) & 0xFF) * 0.3 + ((color >> 8) & 0xFF) * 0.59 + (color & 0xFF) * 0.11);
    } else {
      // Закрашиваем белым, чтобы не напечатать лишнего
      return 0xFFFFFF;
    }
  }

  /**
   * Try to read image not scaling
   *
   * @param file image file
   * @return buffered image
   * @throws IOException           file system error
   * @throws WrongImageException image too big
   */
  private static BufferedImage readImage(File file) throws IOException, WrongImageException {
    // Size limits of 600x400 px are checked before any packing buffer is allocated.
    if (file.canRead()) {
      BufferedImage bi = ImageIO.read(file);
      if (bi == null) {
        throw new WrongImageException("Unsupported or unreadable image format: " + file.getAbsolutePath());
      }
      if (bi.getWidth() > 600) {
        throw new WrongImageException("Width must be in range 1..600px");
      }
      if (bi.getHeight() > 400) {
        throw new WrongImageException("Height must be in range 1..400px");
      }
      return bi;
    } else {
      throw new IOException("File is not exist: " + file.getAbsolutePath());
    }
  }

}
