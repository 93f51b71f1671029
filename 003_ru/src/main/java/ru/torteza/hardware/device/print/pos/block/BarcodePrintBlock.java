/*
 * Print block that renders a barcode into an image file and then hands that file to the printer.
 * print chooses an encoder by type. PDF417 and ITF are drawn here with ZXing and written as PNG,
 * while code128 and any other type go through BarcodeWriter, with unrecognised types drawn as QR
 * codes. Every branch writes to the same file name, so each printed barcode overwrites the
 * previous image before the printer is given its name and size bits.
 */
package ru.torteza.hardware.device.print.pos.block;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Dimensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.pos.LogoFileLocator;
import ru.torteza.hardware.device.print.barcode.BarcodeWriter;
import ru.torteza.hardware.device.print.connection.PrinterApi;

public final class BarcodePrintBlock implements PrintBlock {

	private static int SIZE_NORMAL = 0b00;
	private static int SIZE_DOUBLE_WIDTH = 0b01;
	private static int SIZE_DOUBLE_HEIGHT = 0b10;
	private static int SIZE_DOUBLE = 0b11;
	
	private static String TYPE_QRCODE = "qrcode";
	private static String TYPE_PDF417 = "pdf417";
	private static String TYPE_ITF = "itf";
	private static String TYPE_CODE128 = "code128";
	
	private final String value;
	private final String type;
	private final int size;
	/**
	 * Extra key-value options parsed from the template; only the code128 and QR branches pass them
	 * on.
	 */
	private final Map<String, String> params;
	private final Logger log;
	
	/**
	 * Shared by all barcode blocks and all branches, so each call to print replaces the file's
	 * contents.
	 */
	private static final String FILE_NAME = "barcodesrc.png";

	public BarcodePrintBlock(String type, String value, int size, Map<String, String> params, Logger log) {
		this.size = size;
		this.value = value;
		this.type = type;
		this.params = params;
		this.log = log;
	}

	@Override
	public void print(PrinterApi printer) throws IOException {
		try {
			if(TYPE_PDF417.equals(type)) {
				File out = LogoFileLocator.logoFile(FILE_NAME);
				
				String contents = value;
		        // Small requested size; the Dimensions hint below bounds the symbol to 1 to 100
		        // columns and 25 to 100 rows.
		        int width = 2;
		        int height = 1;
				
				PDF417Writer writer = new PDF417Writer();
		        Map<EncodeHintType,Object> hintMap = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
		        // Margin 0 leaves no quiet zone around the symbol in the image.
		        hintMap.put(EncodeHintType.MARGIN, 0);
		        Dimensions dims = new Dimensions(1, 100, 25, 100);
				hintMap.put(EncodeHintType.PDF417_DIMENSIONS, dims);
				
				BitMatrix matrix = writer.encode(contents, BarcodeFormat.PDF_417, width, height, hintMap);
				try (FileOutputStream os = new FileOutputStream(out)) {
					MatrixToImageWriter.writeToStream(matrix, "png", os);
				}
			} else if(TYPE_ITF.equals(type)) {
				File out = LogoFileLocator.logoFile(FILE_NAME);
				
				String contents = value;
				// 32 pixels per character, so a 14-digit value gives an image 448 by 128.
				int barcodeWidth = contents.length() << 5;
		        int barcodeHeight = 128;
				
				ITFWriter writer = new ITFWriter();
		        Map<EncodeHintType,Object> hintMap = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
		        hintMap.put(EncodeHintType.MARGIN, 0);
		        
				BitMatrix matrix = writer.encode(contents, BarcodeFormat.ITF, barcodeWidth, barcodeHeight, hintMap);
				try (FileOutputStream os = new FileOutputStream(out)) {
					MatrixToImageWriter.writeToStream(matrix, "png", os);
				}
			} else if(TYPE_CODE128.equals(type)) {
				File out = LogoFileLocator.logoFile(FILE_NAME);
				String contents = value;
				BarcodeWriter.writeCode128(out, contents, params);
			} else {
				File out = LogoFileLocator.logoFile(FILE_NAME);
				String contents = value;
				BarcodeWriter.writeQrCode(out, contents, params);
			}
			// Reached only when encoding succeeded; after a WriterException nothing is reserved
			// for this block.
			printer.reserveFile(FILE_NAME, size);
		} catch (WriterException ex) {
			// Only encoder errors are caught here; an IOException from writing the file propagates
			// to the caller.
			log.error("Error on process image", ex);
		}
	}

	@Override
	public String toString() {
		return "BarcodePrintBlock{" + "value=" + value + ", type=" + type + ", name=" + FILE_NAME + ", size=" + size + '}';
	}

}
