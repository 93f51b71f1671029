/*
 * Renders QR, PDF417 and DataMatrix barcodes with the ZXing writers and writes them as PNG, either
 * to a file the caller names or to a new temporary file whose File is returned. Each generator
 * reads its sizes from the string map through getParam, which uses a default for an absent or
 * non-numeric entry and clamps the rest into a range. Any Throwable raised while encoding or
 * writing is rethrown as a BarcodeException that keeps the cause. DataMatrix images also pass
 * through getScaled, which enlarges an image no wider than half the requested size.
 */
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

public class BarcodeGenerator {

	private final static Logger log = LoggerFactory.getLogger(BarcodeGenerator.class);

	public static void generateQRCode(File path, String value, Map<String, String> params) throws BarcodeException {
		log.info("Generate QR, value: " + value + ", path: " + path.getAbsolutePath());
		try {
			Map<EncodeHintType, Object> hintMap = new HashMap<>();
			// Level L is the lowest QR error correction level, so a symbol of a given size holds
			// the most data.
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			// The margin is the quiet zone in modules: default 0, clamped to 0..25, so "40"
			// becomes 25 and "-3" fails the digit pattern and gives 0.
			hintMap.put(EncodeHintType.MARGIN, getParam(params, "margin", 0, 0, 25));
			// One value serves as both width and height, so the QR image is square; default 256,
			// kept within 100..500.
			int size = getParam(params, "size", 256, 100, 500);

			QRCodeWriter qrCodeWriter = new QRCodeWriter();
			BitMatrix biteMatrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
			MatrixToImageWriter.writeToPath(biteMatrix, "png", path.toPath());
		} catch (Throwable ex) {
			// Catching Throwable means Errors as well as exceptions reach the caller as a
			// BarcodeException.
			throw new BarcodeException("Error on generate barcode on path: " + path.getAbsolutePath(), ex);
		}
	}

	/**
	 * Same encoding as the method above, but the PNG goes to a fresh temporary file named with
	 * prefix slbarcode and suffix .png; this method does not delete it.
	 */
	public static File generateQRCode(String value, Map<String, String> params) throws BarcodeException {
		try {
			Path path = Files.createTempFile("slbarcode", ".png");
			log.info("Generate QR, value: " + value + ", path: " + path);
			Map<EncodeHintType, Object> hintMap = new HashMap<>();
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			hintMap.put(EncodeHintType.MARGIN, getParam(params, "margin", 0, 0, 25));
			int size = getParam(params, "size", 256, 100, 500);

			QRCodeWriter qrCodeWriter = new QRCodeWriter();
			BitMatrix biteMatrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
			MatrixToImageWriter.writeToPath(biteMatrix, "png", path);
			return path.toFile();
		} catch (Throwable ex) {
			throw new BarcodeException("Error on generate barcode", ex);
		}
	}

	public static void generatePDF417(File path, String value, Map<String, String> params) throws BarcodeException {
		log.info("Generate PDF417, value: " + value + ", path: " + path.getAbsolutePath());
		try {
			PDF417Writer dF417Writer = new PDF417Writer();
			Map<EncodeHintType, Object> hintMap = new HashMap<>();
			hintMap.put(EncodeHintType.MARGIN, getParam(params, "margin", 0, 0, 25));
			// The lower bound for max-cols is the clamped min-cols, so the range never inverts:
			// min-cols 30 with max-cols 10 gives 30..30.
			int minCols = getParam(params, "min-cols", 1, 1, 100);
			int maxCols = getParam(params, "max-cols", 100, minCols, 100);
			// Rows default to 25..100, with max-rows bounded below by min-rows in the same way.
			int minRows = getParam(params, "min-rows", 25, 1, 100);
			int maxRows = getParam(params, "max-rows", 100, minRows, 100);

			hintMap.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(minCols, maxCols, minRows, maxRows));
			BitMatrix biteMatrix = dF417Writer.encode(value, BarcodeFormat.PDF_417, 2, 1, hintMap);
			MatrixToImageWriter.writeToPath(biteMatrix, "png", path.toPath());
		} catch (Throwable ex) {
			throw new BarcodeException("Error on generate barcode on path: " + path.getAbsolutePath(), ex);
		}
	}

	/**
	 * Same PDF417 encoding as the method above, written to a new temporary file whose File is
	 * returned.
	 */
	public static File generatePDF417(String value, Map<String, String> params) throws BarcodeException {
		try {
			Path path = Files.createTempFile("slbarcode", ".png");
			log.info("Generate QR, value: " + value + ", path: " + path);
			PDF417Writer dF417Writer = new PDF417Writer();
			Map<EncodeHintType, Object> hintMap = new HashMap<>();
			hintMap.put(EncodeHintType.MARGIN, getParam(params, "margin", 0, 0, 25));
			int minCols = getParam(params, "min-cols", 1, 1, 100);
			int maxCols = getParam(params, "max-cols", 100, minCols, 100);
			int minRows = getParam(params, "min-rows", 25, 1, 100);
			int maxRows = getParam(params, "max-rows", 100, minRows, 100);

			hintMap.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(minCols, maxCols, minRows, maxRows));
			BitMatrix biteMatrix = dF417Writer.encode(value, BarcodeFormat.PDF_417, 2, 1, hintMap);
			MatrixToImageWriter.writeToPath(biteMatrix, "png", path);
			return path.toFile();
		} catch (Throwable ex) {
			throw new BarcodeException("Error on generate barcode", ex);
		}
	}

	public static void generateDataMatrix(File path, String value, Map<String, String> params) throws BarcodeException {
		log.info("Generate DataMatrix, value: " + value + ", path: " + path.getAbsolutePath());
		try {
			DataMatrixWriter writer = new DataMatrixWriter();
			// No hint map is built here, so DataMatrix reads only the size entry and ignores
			// margin.
			int size = getParam(params, "size", 256, 100, 500);
			BitMatrix biteMatrix = writer.encode(value, BarcodeFormat.DATA_MATRIX, size, size);
			BufferedImage bi = MatrixToImageWriter.toBufferedImage(biteMatrix);
			// The matrix is turned into an image first so getScaled can enlarge it before ImageIO
			// writes it.
			bi = getScaled(bi, size);
			ImageIO.write(bi, "png", path);
		} catch (Throwable ex) {
			throw new BarcodeException("Error on generate barcode on path: " + path.getAbsolutePath(), ex);
		}
	}

	public static File generateDataMatrix(String value, Map<String, String> params) throws BarcodeException {
		try {
			Path path = Files.createTempFile("slbarcode", ".png");
			log.info("Generate DataMatrix, value: " + value + ", path: " + path);
			DataMatrixWriter writer = new DataMatrixWriter();
			int size = getParam(params, "size", 256, 100, 500);
			BitMatrix biteMatrix = writer.encode(value, BarcodeFormat.DATA_MATRIX, size, size);
			BufferedImage bi = MatrixToImageWriter.toBufferedImage(biteMatrix);
			bi = getScaled(bi, size);
			ImageIO.write(bi, "png", path.toFile());
			return path.toFile();
		} catch (Throwable ex) {
			throw new BarcodeException("Error on generate barcode", ex);
		}
	}

	/**
	 * Returns the image unchanged when its width is above max / 2; otherwise both sides are
	 * multiplied by the whole factor max / width, e.g. width 20 and max 256 give scale 12 and a
	 * 240-pixel-wide image, never wider than max.
	 */
	private static BufferedImage getScaled(BufferedImage bi, int max) {
		if (bi.getWidth() > max / 2) {
			return bi;
		}
		int scale = max / bi.getWidth();
		Image scaled = bi.getScaledInstance(bi.getWidth() * scale, bi.getHeight() * scale, Image.SCALE_DEFAULT);
		// getScaledInstance gives a plain Image, so it is drawn onto a new ARGB buffer that
		// ImageIO.write can accept.
		BufferedImage res = new BufferedImage(scaled.getWidth(null), scaled.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = res.getGraphics();
		g.drawImage(scaled, 0, 0, null);
		g.dispose();
		return res;
	}

	/**
	 * params must be non-null. A missing key or a value not made only of digits returns def
	 * without clamping; otherwise the number is clamped, e.g. "600" with 100..500 gives 500. A
	 * digit string too long for int makes parseInt throw, which the callers wrap.
	 */
	private static int getParam(Map<String, String> params, String name, int def, int min, int max) {
		String val = params.get(name);
		if (val == null || !val.matches("\\d+")) {
			return def;
		}
		int res = Integer.parseInt(val);
		if (res < min) {
			return min;
		}
		if (res > max) {
			return max;
		}
		return res;
	}
}
