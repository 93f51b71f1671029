/*
 * Encodes a string as a QR, PDF417, ITF or Code 128 symbol with ZXing and writes it as a PNG to
 * the given file, replacing any existing content. Each method builds a hint map with zero margin,
 * encodes the value to a BitMatrix and streams it through try-with-resources, so the file is
 * closed even when writing fails. QR and Code 128 take their sizes from a string map through
 * getParam, so that map must be non-null.
 */
package ru.torteza.hardware.device.print.posprinter.img;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeGenerator {
	

	public static void generateQRCode(File path, String value, Map<String, String> params) throws WriterException, IOException {
		
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		hintMap.put(EncodeHintType.MARGIN, 0);
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		// The size is clamped to 100..500 pixels and defaults to 256. Low error correction keeps
		// the symbol small for a given value.
		int size = getParam(params, "size", 256, 100, 500);
		BitMatrix biteMatrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
		try (FileOutputStream out = new FileOutputStream(path)) {
			MatrixToImageWriter.writeToStream(biteMatrix, "png", out);
		}
	}

	public static void generatePDF417(File path, String value) throws WriterException, IOException {
		PDF417Writer pdf417Writer = new PDF417Writer();
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.MARGIN, 0);
		// The symbol is limited to 1..100 columns and 25..100 rows.
		hintMap.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(1, 100, 25, 100));
		BitMatrix biteMatrix = pdf417Writer.encode(value, BarcodeFormat.PDF_417, 2, 1, hintMap);
		try (FileOutputStream out = new FileOutputStream(path)) {
			MatrixToImageWriter.writeToStream(biteMatrix, "png", out);
		}
	}

	public static void generateITF(File path, String value) throws WriterException, IOException {
		ITFWriter itfWriter = new ITFWriter();
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.MARGIN, 0);
		// The width grows with the value length, so 14 digits request 14 * 32 = 448 pixels at a
		// height of 128.
		BitMatrix biteMatrix = itfWriter.encode(value, BarcodeFormat.ITF, value.length()*32, 128, hintMap);
		try (FileOutputStream out = new FileOutputStream(path)) {
			MatrixToImageWriter.writeToStream(biteMatrix, "png", out);
		}
	}

	public static void generateCode128(File path, String value, Map<String, String> params) throws WriterException, IOException  {
		Code128Writer codeWriter = new Code128Writer();
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.MARGIN, 0);
		// The width defaults to 256 and the height to 128, each clamped to 100..500.
		int width = getParam(params, "width", 256, 100, 500);
		int height = getParam(params, "height", 128, 100, 500);
		BitMatrix biteMatrix = codeWriter.encode(value, BarcodeFormat.CODE_128, width, height, hintMap);
		try (FileOutputStream out = new FileOutputStream(path)) {
			MatrixToImageWriter.writeToStream(biteMatrix, "png", out);
		}
	}

	/**
	 * Reads an integer option, clamping it to min..max. A missing or non-digit value, including
	 * negative numbers, gives def; "50" with range 100..500 gives 100.
	 */
	private static int getParam(Map<String, String> params, String name, int def, int min, int max) {
		String val = params.get(name);
		// A digit string too long for int still matches, and parseInt then throws
		// NumberFormatException.
		if (val!=null && val.matches("\\d+")) {
			int res = Integer.parseInt(val);
			if (res<min) return min;
			if (res>max) return max;
			return res;
		}
		return def;
	}

}
