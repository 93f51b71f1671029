package ru.torteza.hdw.dev.printer.pos.img;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that render text as QR, PDF417 or DataMatrix PNG files with ZXing. Sizes and
 * margins come from a string map and are clamped by readIntParam, so callers may pass unchecked
 * values.
 */
public class BarcodeWriter {
  private static final Logger logger = LoggerFactory.getLogger(BarcodeWriter.class);

  private BarcodeWriter() {
  }

  /**
   * Generate QR image file
   *
   * @param path             png output file
   * @param value            text
   * @param params           key-value parameters of barcode
   * @throws BarcodeException generate fail
   */
  public static void generateQr(File path, String value, Map<String, String> params) throws BarcodeException {
    logger.info("Generate QR, value: " + value + ", path: " + path.getAbsolutePath());
    try {
      Map<EncodeHintType, Object> hintMap = new HashMap<>();
      // Level L is the lowest QR error correction, which leaves the most room for data.
      hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      // Quiet zone width defaults to 0 and is clamped to 0..25.
      hintMap.put(EncodeHintType.MARGIN, readIntParam(params, "margin", 0, 0, 25));
      // The symbol is square. Size defaults to 256 px and is clamped to 100..500, so "900" gives
      // 500.
      int size = readIntParam(params, "size", 256, 100, 500);
      QRCodeWriter qrCodeWriter = new QRCodeWriter();
      BitMatrix biteMatrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
      MatrixToImageWriter.writeToPath(biteMatrix, "png", path.toPath());
    } catch (Throwable ex) {
      // Throwable is caught, so encoder errors, I/O failures and a NumberFormatException from
      // readIntParam all reach the caller as BarcodeException with the cause kept.
      throw new BarcodeException("Error on generate barcode on path: " + path.getAbsolutePath(), ex);
    }
  }

  /**
   * Generate QR temp file
   *
   * @param value            text
   * @param params           key-value parameters of barcode
   * @return png temporary file
   * @throws BarcodeException generate fail
   */
  private static File generateQrTempFile(String value, Map<String, String> params) throws BarcodeException {
    try {
      // The temp file exists before encoding starts. If encoding fails it stays behind empty. On
      // success the caller owns it, since nothing here deletes it.
      Path path = Files.createTempFile("slbarcode", ".png");
      logger.info("Generate QR, value: " + value + ", path: " + path);
      Map<EncodeHintType, Object> hintMap = new HashMap<>();
      hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      hintMap.put(EncodeHintType.MARGIN, readIntParam(params, "margin", 0, 0, 25));
      int size = readIntParam(params, "size", 256, 100, 500);
      QRCodeWriter qrCodeWriter = new QRCodeWriter();
      BitMatrix biteMatrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
      MatrixToImageWriter.writeToPath(biteMatrix, "png", path);
      return path.toFile();
    } catch (Throwable ex) {
      throw new BarcodeException("Error on generate barcode", ex);
    }
  }

  /**
   * Generate PDF417 image file
   *
   * @param path file
   * @param value            text
   * @param params           key-value parameters of barcode
   * @throws BarcodeException generate fail
   */
  public static void generatePdf417(File path, String value, Map<String, String> params) throws BarcodeException {
    logger.info("Generate PDF417, value: " + value + ", path: " + path.getAbsolutePath());
    try {
      PDF417Writer dF417Writer = new PDF417Writer();
      Map<EncodeHintType, Object> hintMap = new HashMap<>();
      hintMap.put(EncodeHintType.MARGIN, readIntParam(params, "margin", 0, 0, 25));
      // PDF417 dimensions hint
      int minCols = readIntParam(params, "min-cols", 1, 1, 100);
      // The lower bound of max-cols is min-cols, so max never falls below min: min-cols=40 and
      // max-cols=10 give 40..40.
      int maxCols = readIntParam(params, "max-cols", 100, minCols, 100);
      int minRows = readIntParam(params, "min-rows", 25, 1, 100);
      // Rows default to 25..100, and max-rows is held at or above min-rows.
      int maxRows = readIntParam(params, "max-rows", 100, minRows, 100);
      hintMap.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(minCols, maxCols, minRows, maxRows));
      BitMatrix biteMatrix = dF417Writer.encode(value, BarcodeFormat.PDF_417, 2, 1, hintMap);
      MatrixToImageWriter.writeToPath(biteMatrix, "png", path.toPath());
    } catch (Throwable ex) {
      throw new BarcodeException("Error on generate barcode on path: " + path.getAbsolutePath(), ex);
    }
  }

  /**
   * Generate PDF417  temp file
   *
   * @param value            text
   * @param params           key-value parameters of barcode
   * @return png temporary file
   * @throws BarcodeException generate fail
   */
  private static File generatePdf417TempFile(String value, Map<String, String> params) throws BarcodeException {
    try {
      Path path = Files.createTempFile("slbarcode", ".png");
      logger.info("Generate QR, value: " + value + ", path: " + path);
      PDF417Writer dF417Writer = new PDF417Writer();
      Map<EncodeHintType, Object> hintMap = new HashMap<>();
      hintMap.put(EncodeHintType.MARGIN, readIntParam(params, "margin", 0, 0, 25));
      // PDF417 dimensions hint
      int minCols = readIntParam(params, "min-cols", 1, 1, 100);
      int maxCols = readIntParam(params, "max-cols", 100, minCols, 100);
      int minRows = readIntParam(params, "min-rows", 25, 1, 100);
      int maxRows = readIntParam(params, "max-rows", 100, minRows, 100);
      hintMap.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(minCols, maxCols, minRows, maxRows));
      BitMatrix biteMatrix = dF417Writer.encode(value, BarcodeFormat.PDF_417, 2, 1, hintMap);
      MatrixToImageWriter.writeToPath(biteMatrix, "png", path);
      return path.toFile();
    } catch (Throwable ex) {
      throw new BarcodeException("Error on generate barcode", ex);
    }
  }

  /**
   * Generate DataMatrix image file
   *
   * @param path file
   * @param value            text
   * @throws BarcodeException generate fail
   */

  public static void generateDataMatrix(File path, String value, Map<String, String> params) throws BarcodeException {
    logger.info("Generate DataMatrix, value: " + value + ", path: " + path.getAbsolutePath());
    try {
      DataMatrixWriter writer = new DataMatrixWriter();
      // The same size clamp applies. scaleImage then enlarges the rendered matrix toward this
      // size.
      int size = readIntParam(params, "size", 256, 100, 500);
      BitMatrix biteMatrix = writer.encode(value, BarcodeFormat.DATA_MATRIX, size, size);
      BufferedImage bi = MatrixToImageWriter.toBufferedImage(biteMatrix);
      bi = scaleImage(bi, size);
      ImageIO.write(bi, "png", path);
    } catch (Throwable ex) {
      throw new BarcodeException("Error on generate barcode on path: " + path.getAbsolutePath(), ex);
    }
  }

  /**
   * Generate DataMatrix temp file
   *
   * @param value            text
   * @param params           key-value parameters of barcode
   * @return png temporary file
   * @throws BarcodeException generate fail
   */

  private static File generateDataMatrixTempFile(String value, Map<String, String> params) throws BarcodeException {
    try {
      Path path = Files.createTempFile("slbarcode", ".png");
      logger.info("Generate DataMatrix, value: " + value + ", path: " + path);
      DataMatrixWriter writer = new DataMatrixWriter();
      int size = readIntParam(params, "size", 256, 100, 500);
      BitMatrix biteMatrix = writer.encode(value, BarcodeFormat.DATA_MATRIX, size, size);
      BufferedImage bi = MatrixToImageWriter.toBufferedImage(biteMatrix);
      bi = scaleImage(bi, size);
      ImageIO.write(bi, "png", path.toFile());
      return path.toFile();
    } catch (Throwable ex) {
      throw new BarcodeException("Error on generate barcode", ex);
    }
  }

  /**
   * Scales the image up by an integer factor when its width is not more than half of max
   *
   * @param bi input buffered image
   * @param max maximum allowed size
   * @return scaled image or same image if scale not needed
   */

  private static BufferedImage scaleImage(BufferedImage bi, int max){
    // The factor is max / width rounded down, so the result never exceeds max: width 24 and max
    // 256 give factor 10 and 240 px. Anything wider than max/2 would get factor 1 and is returned
    // as is.
    if(bi.getWidth() > max/2){
      return bi;
    }

    int scale = max / bi.getWidth();
    Image scaled = bi.getScaledInstance(bi.getWidth() * scale, bi.getHeight() * scale, Image.SCALE_DEFAULT);
    // Copies the scaled Image into a BufferedImage because ImageIO.write needs a RenderedImage.
    BufferedImage res = new BufferedImage(scaled.getWidth(null),scaled.getHeight(null),BufferedImage.TYPE_INT_ARGB);
    Graphics g = res.getGraphics();
    g.drawImage(scaled, 0, 0, null);
    g.dispose();
    return res;
  }

  /**
   * Accepts only unsigned digit strings. Missing, empty, signed or non-numeric values give def,
   * and the rest are clamped to min..max. A digit string beyond int range makes parseInt throw.
   * params must not be null.
   */
  private static int readIntParam(Map<String, String> params, String name, int def, int min, int max) {
    String val = params.get(name);
    if (val != null && val.matches("\\d+")) {
      int res = Integer.parseInt(val);
      if (res < min) {
        return min;
      } else if (res > max) {
        return max;
      } else {
        return res;
      }
    }
    return def;
  }

}
