/*
 * Drives a receipt printer over a two-way port by reusing BasePosApi for general printing and
 * adding status reads and image output. Both public constructors funnel into one private
 * constructor, which hands the port to the base class, keeps its own reference for raw writes and
 * attaches a PosStatusReader to the same port. Images are loaded from a file, transposed, and then
 * sent as a raster header followed by the pixel data in paced chunks.
 */
package ru.torteza.hardware.pos.nanoptix;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.generic.BasePosApi;
import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.img.BitmapLoader;
import ru.torteza.hdw.dev.printer.pos.img.PrnImage;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class NanoptixPrinter extends BasePosApi implements ImageApi {
    private final PosStatusProvider statusSource;
    private BidirectionPort bidiPort;
    private Logger logger;

    public NanoptixPrinter(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "nanoptix", log);
    }

    public NanoptixPrinter(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "nanoptix", log);
    }


    /**
     * This constructor is private so that it is reached only through the serial and USB
     * constructors, which fix the id string. The port timeout is set after the base class and the
     * status reader have both been built on the port.
     */
    private NanoptixPrinter(BidirectionPort port, PosPrintOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        this.bidiPort = port;
        this.logger = log;
        statusSource = new PosStatusReader(port, log);
        port.setTimeout(2000);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusSource.getStatus();
    }


    @Override
    public final ImageApi getImageApi() {
        return this;
    }


    @Override
    protected final void printImageWithSize(File path, int size) throws IOException, WrongImageException, InterruptedException {
        logger.info("Read image: " + path);
        PrnImage img = BitmapLoader.loadTransposed(path);
        logger.info("Done, size: " + img.getWidth() + "x" + img.getHeight());

        long timeout = System.currentTimeMillis();
        // This is the raster image header: the command bytes, then the mode byte from size (only
        // its low 8 bits survive the cast), then the width in bytes and the height in rows, each
        // with the low byte first. For a 576x300 image, the width becomes 72 bytes, sent as 72,0,
        // and the height is sent as 44,1.
        bidiPort.write(
                (byte)0x1d, //GS
                (byte)0x76,
                (byte)0x30,

                (byte)size,

                (byte)(img.getWidth()/8%256),
                (byte)(img.getWidth()/8/256),
                (byte)(img.getHeight()%256),
                (byte)(img.getHeight()/256));

        // Данные передаются кусками по 500 байт с паузой между ними
        int pieces = img.getData().length/500;
        byte[] piece = new byte[500];
        // A 1234-byte image gives pieces=2: bytes 0 to 999 go in two writes, each followed by a 50
        // ms pause. The remaining 234 bytes go in the final block below with no pause, and empty
        // data sends neither.
        for (int i=0;i<pieces;i++) {
            logger.info("Load piece " + i + " of " + pieces);
            System.arraycopy(img.getData(),i*500,piece,0,500);
            bidiPort.write(piece);
            Thread.sleep(50);
        }
        if (img.getData().length%500!=0) {
            logger.info("Load rest");
            byte[] pieceend = new byte[img.getData().length%500];
            System.arraycopy(img.getData(), img.getData().length-pieceend.length, pieceend, 0, pieceend.length);
            bidiPort.write(pieceend);
        }

        logger.info("Ready, timeout: " + (System.currentTimeMillis() - timeout));
    }

}
