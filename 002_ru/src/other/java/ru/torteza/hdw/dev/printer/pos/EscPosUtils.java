/*
 * Static helpers that stream images and QR codes to a printer over a Port as raw byte commands.
 * Each image routine reads or converts the picture, writes a command header carrying its
 * dimensions, then sends the data in fixed-size chunks. Chunked routines pause after each full
 * chunk and send any remainder last, without a pause. printQR issues its commands through
 * sendQRCmd, which frames each one with the same three-byte prefix and a two-byte length.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.img.ImageReader;
import ru.torteza.hdw.dev.printer.pos.img.PrnImage;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.Port;
import ru.torteza.io.util.ByteUtils;

public final class EscPosUtils {

    /**
     * Milliseconds slept after each chunk or strip written to the port.
     */
    protected static final int IMG_TIMEOUT = 50;
    /**
     * Chunk size in bytes for the chunked image uploads.
     */
    protected static final int IMG_SIZE = 500;

    public static void printImageAlg2(Port port, File path, int size, Logger log)
            throws IOException, WrongImageException, InterruptedException {

        PrnImage image = ImageReader.readImage1b2a24dot(path);

        log.info("Loaded image, resolution: " + image.getWidth() + "x" + image.getHeight());

        // Width is sent as low byte then high byte: a width of 384 gives 128 and 1.
        byte[] hdr = new byte[]{
                0x1b, 0x2a, 0x21, ByteUtils.toByte(image.getWidth() % 256), ByteUtils.toByte(image.getWidth() / 256),
        };

        // One buffer holds one strip of width bytes. Each 24-dot band is sent as three strips read
        // from offset (3*i+j)*width.
        byte[] buf = new byte[image.getWidth()];
        port.write((byte) 0x1b, (byte) 0x33, (byte) 0x00, (byte) 0x0a);

        // Only whole bands are sent: a height of 48 gives 2 bands and 6 strips, and a height of 50
        // also gives 2 bands.
        for (int i = 0; i < (image.getHeight() / 24); i++) {
            port.write(hdr);
            for (int j = 0; j < 3; j++) {
                System.arraycopy(image.getData(), (3 * i + j) * buf.length, buf, 0, buf.length);
                port.write(buf);
                Thread.sleep(IMG_TIMEOUT);
            }
            port.write((byte) 0x0a);
        }
        port.write((byte) 0x1b, (byte) 0x32);

        log.info("Ready!");
    }

    public static void printImageAlg1(Port port, File path, int size, Logger log)
            throws IOException, WrongImageException, InterruptedException {

        log.info("Read image: " + path);
        PrnImage image = ImageReader.getImageH(path);
        log.info("Done, size: " + image.getWidth() + "x" + image.getHeight());

        long start = System.currentTimeMillis();
        // The header carries bytes per row (width/8) and the height, each as low then high byte.
        // Width 384 and height 200 give 48,0 and 200,0; size is passed through as the fourth byte.
        port.write((byte) 0x1d, (byte) 0x76, (byte) 0x30, (byte) size,
                (byte) ((image.getWidth() / 8) % 256), (byte) ((image.getWidth() / 8) / 256),
                (byte) ((image.getHeight()) % 256), (byte) ((image.getHeight()) / 256));

        int step = IMG_SIZE;
        // Worked chunking: 1234 data bytes give count 2, so two 500-byte writes follow. The last
        // 234 bytes are then copied from offset 1000.
        int count = image.getData().length / step;
        byte[] buf = new byte[step];
        for (int i = 0; i < count; i++) {
            log.info("Load piece " + i + " of " + count);
            System.arraycopy(image.getData(), i * step, buf, 0, step);
            port.write(buf);
            Thread.sleep(IMG_TIMEOUT);
        }
        if (image.getData().length % step != 0) {
            log.info("Load rest");
            buf = new byte[image.getData().length % step];
            System.arraycopy(image.getData(), image.getData().length - buf.length, buf, 0, buf.length);
            port.write(buf);
        }

        log.info("Ready, timeout: " + (System.currentTimeMillis() - start));
    }

    public static void loadImage(Port port, File path, Logger log)
            throws WrongImageException, IOException, InterruptedException {

        log.info("Try to load " + path);

        PrnImage image = ImageReader.getImage(path);

        log.info("Loaded image, resolution: " + image.getWidth() + "x" + image.getHeight() + ", size=" + image.getSizePx() + "px");

        // Width and height are counted in 8-pixel units.
        int x = image.getWidth() / 8;
        int y = image.getHeight() / 8;
        log.info("x=" + x + ", y=" + y + ", x*y=" + x * y);

        // Each unit covers 64 pixels, so the 1536-unit cap equals the 98304 pixels in the message.
        // An image of 576x384 gives 72 and 48 but 3456 units, so it is rejected before anything is
        // written.
        if (x > 72 || y > 48 || x * y > 1536) {
            log.error("**** Image is too large. The acceptable image size must match (width " +
                    "x height) <= 98304  ****");
            return;
        }


        log.info("Try load it to printer");
        port.write(ByteUtil.fromInts(0x1d, 0x2a, x, y));

        int step = IMG_SIZE;
        int count = image.getData().length / step;
        byte[] buf = new byte[step];
        log.info("Step size: " + step + ", total steps: " + count);

        for (int i = 0; i < count; i++) {
            log.info("Load piece " + i + " of " + count);
            System.arraycopy(image.getData(), i * step, buf, 0, step);
            port.write(buf);
            Thread.sleep(IMG_TIMEOUT);
        }
        if (image.getData().length % step != 0) {
            log.info("Load rest");
            buf = new byte[image.getData().length % step];
            System.arraycopy(image.getData(), image.getData().length - buf.length, buf, 0, buf.length);
            port.write(buf);
        }

        log.info("Ready!");
    }

    public static void loadBmpImage(Port port, File path, int bankNo, Logger log)
            throws IOException, InterruptedException {

        BufferedImage src = ImageIO.read(path);
        // The dimension check runs before any conversion; 620 or 400 is already rejected, while
        // 619x399 passes.
        if(src.getWidth() >= 620 || src.getHeight() >= 400){
            log.error("Can't print image. Wrong resolution: " + src.getWidth() + "x" + src.getHeight() +
                    ". Max resolution 620x400");
            return;
        }

        // Drawing the source onto a TYPE_BYTE_BINARY image reduces it to one bit per pixel before
        // BMP encoding.
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

        ByteArrayOutputStream baos = null;
        try {

            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();

            baos = new ByteArrayOutputStream();
            ImageIO.write(dst, "BMP", baos);

            // The limit applies to the whole encoded BMP file, header included, and is checked
            // before anything is written to the port.
            if (baos.size() > 32768) {
                log.error("Can't print image. Wrong size: " + baos.size() + ". Max image size 32768");
                return;
            }

            byte[] res = baos.toByteArray();
            // Two bytes of the encoded BMP header are zeroed before upload; the rest of the file
            // is sent as produced.
            res[57] = 0;
            res[61] = 0;

            // The bank number follows the two command bytes, then the whole BMP file follows in
            // chunks.
            port.write((byte) 0x1d, (byte) 0x2a, ByteUtils.toByte(bankNo));

            int step = IMG_SIZE;
            int count = res.length / step;
            byte[] buf = new byte[step];
            log.info("Step size: " + step + ", total steps: " + count);

            for (int i = 0; i < count; i++) {
                log.info("Load piece " + i + " of " + count);
                System.arraycopy(res, i * step, buf, 0, step);
                port.write(buf);
                Thread.sleep(IMG_TIMEOUT);
            }
            if (res.length % step != 0) {
                log.info("Load rest");
                buf = new byte[res.length % step];
                System.arraycopy(res, res.length - buf.length, buf, 0, buf.length);
                port.write(buf);
            }

            log.info("Load done!");
        } finally {
            if (baos != null) try {
                baos.close();
            } catch (IOException e) {
                //ignoring close exception
            }
        }

    }

    /**
     * Sends six commands in a fixed order. Only the fifth has a payload, the data encoded with the
     * platform default charset.
     */
    public static void printQR(Port port, String data) throws IOException {
        sendQRCmd(port, 0x31, 0x41, 0x00);
        sendQRCmd(port, 0x31, 0x42, 0x06);
        sendQRCmd(port, 0x31, 0x43, 0x05);
        sendQRCmd(port, 0x31, 0x45, 0x01);
        sendQRCmd(port, 0x31, 0x50, 0x31, data.getBytes());
        sendQRCmd(port, 0x31, 0x51, 0x31);
    }

    private static void sendQRCmd(Port port, int cn, int fn, int m) throws IOException {
        sendQRCmd(port, cn, fn, m, null);
    }
    /**
     * The length field counts everything after its own two bytes: cn, fn, m and the payload. Ten
     * data bytes make an 18-byte command with length 13, sent as 13 and 0.
     */
    private static void sendQRCmd(Port port, int cn, int fn, int m, byte[] data) throws IOException {
        byte[] cmd = new byte[8 + (data != null ? data.length : 0)];
        cmd[0] = 0x1d;
        cmd[1] = 0x28;
        cmd[2] = 0x6b;
        cmd[3] = ByteUtils.toByte((cmd.length - 5) % 256);
        cmd[4] = ByteUtils.toByte((cmd.length - 5) / 256);
        cmd[5] = ByteUtils.toByte(cn);
        cmd[6] = ByteUtils.toByte(fn);
        cmd[7] = ByteUtils.toByte(m);
        if (data != null) {
            System.arraycopy(data, 0, cmd, 8, data.length);
        }

        port.write(cmd);
    }
}
