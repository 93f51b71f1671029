/*
 * Sends images to a printer over a Port as raw byte commands: raster bands of 24 rows, a bitmap
 * with a size header, an image sized in 8-pixel units, and a one-bit BMP stored in a numbered
 * memory bank. printLogoData sends a chain of framed commands that carry text. Nothing is read
 * back from the port. Larger transfers go out in 500-byte blocks with a 50 ms sleep after each
 * full block, and each image layout comes from the matching BitmapLoader method.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.img.BitmapLoader;
import ru.torteza.hdw.dev.printer.pos.img.PrnImage;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.Port;

@SuppressWarnings("UnusedDeclaration")
public final class ImagePrinting {

	private static int MAX_WIDTH_PX = 50;
	/**
	 * Chunk size, counted in bytes of the data array, shared by all three block transfers below.
	 */
	private static int MAX_BLOCK_PX = 500;


	private ImagePrinting() {
	}

	public static void printRaster(final Port port, final File imageFile, final Logger logger) throws IOException, WrongImageException, InterruptedException {
		PrnImage pi = BitmapLoader.loadStriped(imageFile);
		logger.info("Loaded image, resolution: " + pi.getWidth() + "x" + pi.getHeight());

		// Width goes out as two bytes, low then high: a 384-pixel-wide image gives 384 % 256 = 128
		// and 384 / 256 = 1. The data buffer holds one stripe, width bytes long.
		byte[] header = new byte[]{0x1B, 0x2A, 0x21, (byte) (pi.getWidth() % 256), (byte) (pi.getWidth() / 256)};
		byte[] data = new byte[pi.getWidth()];

		port.write((byte) 0x1b, (byte) 0x33, (byte) 0x00, (byte) 0x0a);
		// Sends height / 24 bands, each made of the header, three stripes and a line feed. With
		// height 100 that is 4 bands, and the last 4 pixel rows are not sent.
		for (int i = 0; i < pi.getHeight() / 24; i++) {
			port.write(header);
			for (int j = 0; j < 3; j++) {
				// Stripe j of band i starts at (i * 3 + j) * width in the loaded data, so stripes
				// are read consecutively, three per band.
				System.arraycopy(pi.getData(), (i * 3 + j) * data.length, data, 0, data.length);
				port.write(data);
				Thread.sleep(50);
			}
			port.write((byte)0x0a);
		}
		port.write((byte) 0x1b, (byte) 0x32);
		logger.info("Ready!");
	}

	public static void printBitmap(final Port port, final File imageFile, final int mode, final Logger logger) throws IOException, WrongImageException, InterruptedException {
		logger.info("Read image: " + imageFile);
		PrnImage pi = BitmapLoader.loadTransposed(imageFile);
		logger.info("Done, size: " + pi.getWidth() + "x" + pi.getHeight());
		long time = System.currentTimeMillis();
		// The header carries the mode, the width in bytes (width / 8) and the height in rows, each
		// as low byte then high byte. A width of 576 pixels gives 72 bytes, sent as 72, 0.
		port.write((byte)0x1D, (byte)'v', (byte) 0x30, (byte) mode,
				(byte) ((pi.getWidth() / 8 ) % 256), (byte)((pi.getWidth() / 8) / 256),
				(byte)(pi.getHeight() % 256), (byte)(pi.getHeight() / 256));

		// Chunking: steps full 500-byte blocks, each followed by a 50 ms sleep, then any remainder
		// as one shorter block copied from the end. 1234 bytes gives blocks at offsets 0 and 500
		// and a 234-byte tail from offset 1000, with no pause after the tail.
		int steps = pi.getData().length / MAX_BLOCK_PX;
		byte[] data = new byte[MAX_BLOCK_PX];
		for (int i = 0; i < steps; i++) {
			logger.info("Load piece " + i + " of " + steps);
			System.arraycopy(pi.getData(), i * MAX_BLOCK_PX, data, 0, data.length);
			port.write(data);
			Thread.sleep(50);
		}
		if (pi.getData().length % MAX_BLOCK_PX != 0) {
			logger.info("Load rest");
			data = new byte[pi.getData().length % MAX_BLOCK_PX];
			System.arraycopy(pi.getData(), pi.getData().length - data.length, data, 0, data.length);
			port.write(data);
		}
		logger.info("Ready, timeout: " + (System.currentTimeMillis() - time));
	}

	/**
	 * <p><b>Загрузка изображения в принтер<br>
	 * 1D 2A x y data</b></p>
	 *
	 * <p><b>x</b> - ширина изображения / 8<br>
	 * <b>y</b> - высота изображения / 8<br>
	 * x &lt;= 72, y &lt;= 48, x * y &lt;= 1536</p>
	 *
	 * <p><b>data</b> - данные изображения, передаются блоками по 500 байт</p>
	 *
	 * @param port      порт
	 * @param imageFile Файл изображения
	 * @param logger    логгер
	 */
	public static void printLoadedImage(final Port port, final File imageFile, final Logger logger) throws WrongImageException, IOException,
			InterruptedException {
		logger.info("Try to load " + imageFile);
		PrnImage pi = BitmapLoader.loadColumns(imageFile);
		logger.info("Loaded image, resolution: " + pi.getWidth() + "x" + pi.getHeight()
				+ ", size=" + pi.getPixelCount() + "px");

		// Dimensions in 8-pixel units are truncated: a 580x390 image gives x=72 and y=48.
		int x = pi.getWidth() / 8;
		int y = pi.getHeight() / 8;

		logger.info("x=" + x + ", y=" + y + ", x*y=" + (x * y));
		// An oversize image is only logged, and the method returns before anything is written, so
		// callers get no exception. Example: 576x384 gives x*y = 72*48 = 3456, which is over 1536,
		// so it is rejected.
		if (x > 72 || y > 48 || ((x * y) > 1536)) {
			logger.error("**** Image is too large. The acceptable image size must match (width x height) <= 98304  ****");
			return;
		}

		logger.info("Try load it to printer");
		// x and y are sent as single bytes, and the limits above keep them under 256.
		port.write(ByteUtil.fromInts(new int[]{0x1D, '*', x, y}));

		int steps = pi.getData().length / MAX_BLOCK_PX;
		byte[] data = new byte[MAX_BLOCK_PX];
		logger.info("Step size: " + MAX_BLOCK_PX + ", total steps: " + steps);
		for (int i = 0; i < steps; i++) {
			logger.info("Load piece " + i + " of " + steps);
			System.arraycopy(pi.getData(), i * MAX_BLOCK_PX, data, 0, data.length);
			port.write(data);
			Thread.sleep(50);
		}

		if (pi.getData().length % MAX_BLOCK_PX != 0) {
			logger.info("Load rest");
			data = new byte[pi.getData().length % MAX_BLOCK_PX];
			System.arraycopy(pi.getData(), pi.getData().length - data.length, data, 0, data.length);
			port.write(data);
		}

		logger.info("Ready!");
	}

	/**
	 * <p><b>Загрузка изображения в формате bmp в память принтера<br>
	 * 1D 2A m data</b></p>
	 *
	 * <p><b>m</b> - номер банка памяти</p>
	 *
	 * <p>Размер изображения bmp должен быть меньше 620*400 пикселей<br>
	 * Максимальный размер загружаемого файла = 32 кб.</p>
	 *
	 * @param port      порт
	 * @param imageFile Файл изображения
	 * @param bankId    номер банка памяти
	 * @param logger    логгер
	 */
	public static void printBmpBank(final Port port, final File imageFile, final int bankId, final Logger logger) throws IOException, InterruptedException {
		BufferedImage image = ImageIO.read(imageFile);

		// The limits are exclusive: an image 620 or more wide, or 400 or more tall, is rejected
		// with a log entry and no exception.
		if ((image.getWidth() >= 620) || (image.getHeight() >= 400)) {
			logger.error("Can't print image. Wrong resolution: " + image.getWidth() + "x" + image.getHeight()
					+ ". Max resolution 620x400");
			return;
		}

		// Drawing the source onto a TYPE_BYTE_BINARY image reduces it to one bit per pixel, so the
		// BMP written next is monochrome.
		BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		ByteArrayOutputStream baos = null;
		try {
			Graphics2D g = bi.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();

			baos = new ByteArrayOutputStream();
			ImageIO.write(bi, "BMP", baos); //NON-NLS

			// The limit applies to the encoded BMP file, header included, not to the pixel count.
			if (baos.size() > 32768) {
				logger.error("Can't print image. Wrong size: " + baos.size() + ". Max image size 32768");
				return;
			}

			byte[] data = baos.toByteArray();

			// clear the reserved bytes of the two palette entries
			data[57] = 0;
			data[61] = 0;

			// bankId is cast to a byte, so only its low 8 bits reach the printer. The BMP then
			// follows in the same 500-byte chunking.
			port.write((byte) 0x1D, (byte) 0x2A, (byte)bankId);

			int steps = data.length / MAX_BLOCK_PX;
			byte[] block = new byte[MAX_BLOCK_PX];

			logger.info("Step size: " + MAX_BLOCK_PX + ", total steps: " + steps);
			for (int i = 0; i < steps; i++) {
				logger.info("Load piece " + i + " of " + steps);
				System.arraycopy(data, i * MAX_BLOCK_PX, block, 0, block.length);
				port.write(block);
				Thread.sleep(50);
			}

			if (data.length % MAX_BLOCK_PX != 0) {
				logger.info("Load rest");
				block = new byte[data.length % MAX_BLOCK_PX];
				System.arraycopy(data, data.length - block.length, block, 0, block.length);
				port.write(block);
			}
			logger.info("Load done!");
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public static void printLogoData(final Port port, final String data) throws IOException {
		// Six framed commands in a fixed order, each written separately. The fifth carries the
		// text, encoded by getBytes() in the platform default charset.
		sendCommand(port, 0x31, 0x41, 0x00);
		sendCommand(port, 0x31, 0x42, 0x06);
		sendCommand(port, 0x31, 0x43, 0x05);
		sendCommand(port, 0x31, 0x45, 0x01);
		sendCommand(port, 0x31, 0x50, 0x31, data.getBytes());
		sendCommand(port, 0x31, 0x51, 0x31);
	}

	private static void sendCommand(final Port port, final int cn, final int fn, final int m) throws IOException {
		// Sends no payload, giving the bare 8-byte frame whose length field is 3.
		sendCommand(port, 0x31, fn, m, null);
	}

	private static void sendCommand(final Port port, final int cn, final int fn, final int m, final byte[] data) throws IOException {
		// Frame layout: three fixed prefix bytes, then a two-byte little-endian length equal to
		// the total minus 5, then cn, fn, m and the payload. A 10-byte payload gives an 18-byte
		// command with length bytes 13 and 0.
		byte[] cmd = new byte[8 + (data != null ? data.length : 0)];
		cmd[0] = 0x1D;
		cmd[1] = 0x28;
		cmd[2] = 0x6B;
		cmd[3] = (byte) ((cmd.length - 5) % 256);
		cmd[4] = (byte) ((cmd.length - 5) / 256);
		cmd[5] = (byte) cn;
		cmd[6] = (byte) fn;
		cmd[7] = (byte) m;
		if (data != null) {
			System.arraycopy(data, 0, cmd, 8, data.length);
		}
		port.write(cmd);
	}
}
