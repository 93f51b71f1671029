/*
 * Turns an image file into a PrnImage of one-bit dots, each public method packing the same dots
 * into bytes in a different order. All of them load the file through readImage, which caps it at
 * 600x400 pixels, then pad the width to a multiple of 8 and the height to 8 or 24. A bit is set
 * where getGray finds a pixel darker than 150 on a 0..255 scale; padded positions always stay
 * clear.
 */
package ru.torteza.hdw.dev.printer.pos.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ru.torteza.hdw.dev.printer.pos.WrongImageException;

/**
 * Convert image to printer format
 *
 */
class ImageConverter {

	/**
	 * Converts image to bands of 8 vertical dots: one byte per column, top dot
	 * in the high bit.
	 */
	public static PrnImage readImage1b2a8dot(File path, Options options) throws WrongImageException, IOException {
		BufferedImage bi = readImage(path);
		PrnImage pi = new PrnImage();

		// Sides are rounded up to whole bytes, e.g. width 13 becomes 16 and height 20 becomes 24.
		pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - (bi.getWidth() % 8)));
		pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - (bi.getHeight() % 8)));

		System.out.println("WxH=" + pi.getWidth() + "x" + pi.getHeight());
		// One bit per dot; both padded sides are multiples of 8, so the division is exact.
		byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];

		for (int i = 0; i < pi.getWidth(); i++) {
			for (int j = 0; j < pi.getHeight(); j++) {
				int avgColor = getGray(i, j, bi);
				if (avgColor < 150) {
					// Byte index is band (j / 8) times width plus column: for i=5, j=10 it is
					// width + 5, bit 0x80 >> 2 = 0x20.
					data[pi.getWidth() * (j / 8) + i] = (byte) (data[pi.getWidth() * (j / 8) + i] | (0x80 >> (j % 8)));
				}
			}
		}
		pi.setData(data);
		return pi;
	}

	/**
	 * Converts image to bands of 24 vertical dots: three bytes per column, top
	 * dot in the high bit of the first byte.
	 */
	public static PrnImage readImage1b2a24dot(File path, Options options) throws WrongImageException, IOException {
		BufferedImage bi = readImage(path);
		PrnImage pi = new PrnImage();

		pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - (bi.getWidth() % 8)));
		// Height is rounded to a multiple of 24 so every band fills three bytes per column, e.g.
		// 30 becomes 48.
		pi.setHeight(bi.getHeight() + (bi.getHeight() % 24 == 0 ? 0 : 24 - (bi.getHeight() % 24)));

		System.out.println("WxH=" + pi.getWidth() + "x" + pi.getHeight());
		byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];

		for (int i = 0; i < pi.getWidth(); i++) {
			for (int j = 0; j < pi.getHeight(); j++) {
				int avgColor = getGray(i, j, bi);
				if (avgColor < 150) {
					// Each column of a band takes three consecutive bytes: for width 16, i=2, j=30
					// the band offset is 48, column 6, byte 0, giving index 54 and bit 0x02.
					data[(j % 24) / 8 + (i * 3) + 3 * pi.getWidth() * (j / 24)] = (byte) (data[(j % 24) / 8 + (i * 3) + 3 * pi.getWidth() * (j / 24)] | (0x80 >> (j % 8)));
				}
			}
		}
		pi.setData(data);
		return pi;
	}

	public static PrnImage convertImage(File path, Options options) throws WrongImageException, IOException {
		BufferedImage bi = readImage(path);

		PrnImage pi = new PrnImage();

		pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - (bi.getWidth() % 8)));
		pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - (bi.getHeight() % 8)));

		byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];

		for (int i = 0; i < pi.getWidth(); i++) {
			for (int j = 0; j < pi.getHeight(); j++) {
				int avgColor = getGray(i, j, bi);
				if (avgColor < 150) {
					// Column-major order: each column takes height / 8 bytes, e.g. height 16, i=3,
					// j=9 gives index 7 and bit 0x40.
					data[pi.getHeight() * i / 8 + j / 8] = (byte) (data[pi.getHeight() * i / 8 + j / 8] | (0x80 >> (j % 8)));
				}
			}
		}
		pi.setData(data);
		return pi;
	}

	/**
	 * Row-major order: each row takes width / 8 bytes with the leftmost dot in the high bit.
	 */
	public static PrnImage convertImageH(File path, Options options) throws WrongImageException, IOException {
		BufferedImage bi = readImage(path);
		PrnImage pi = new PrnImage();

		pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - (bi.getWidth() % 8)));
		pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - (bi.getHeight() % 8)));

		byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];

		try {
			for (int i = 0; i < pi.getHeight(); i++) {
				for (int j = 0; j < pi.getWidth(); j++) {
					int avgColor = getGray(j, i, bi);
					if (avgColor < 150) {
						data[pi.getWidth() * i / 8 + j / 8] = (byte) (data[pi.getWidth() * i / 8 + j / 8] | (0x80 >> (j % 8)));
					}
				}
			}
		} catch (Exception ex) {
			// Any exception while packing yields null instead of an image.
			return null;
		}
		pi.setData(data);
		return pi;
	}

	/**
	 * Positions beyond the source image count as white, which keeps padding unprinted. Alpha is
	 * masked off and luminance is weighted 0.3, 0.59, 0.11, so pure red gives 76 and prints as
	 * dark.
	 */
	private static int getGray(int i, int j, BufferedImage bi) {
		if (i >= bi.getWidth() || j >= bi.getHeight()) {
			return 0xffffff;
		}
		int color = bi.getRGB(i, j) & 0xffffff;

		return (int) (0.3 * ((color & 0xff0000) >> 16) + 0.59 * ((color & 0xff00) >> 8) + 0.11 * (color & 0xff));
	}

	private static BufferedImage readImage(File path) throws IOException, WrongImageException {
		if (!path.canRead()) {
			throw new IOException("File is not exist: " + path.getAbsolutePath());
		}
		BufferedImage bi = ImageIO.read(path);
		if (bi == null) {
			throw new WrongImageException("Unsupported or unreadable image format: " + path.getAbsolutePath());
		}
		// A decoded image has at least one pixel per side, so these checks enforce the ranges
		// named in the messages.
		if (bi.getWidth() > 600) {
			throw new WrongImageException("Width must be in range 1..600px");
		}
		if (bi.getHeight() > 400) {
			throw new WrongImageException("Height must be in range 1..400px");
		}
		return bi;
	}
}
