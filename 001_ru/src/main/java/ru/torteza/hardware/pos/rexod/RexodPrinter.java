/*
 * Drives a Rexod receipt printer over a serial or USB port on top of the generic POS printer base.
 * Status comes from a RexodStatusReader, and the error code, firmware and model come from a
 * RexodInfoReader; both are built on this printer's port. The manufacturer is a fixed string.
 * printQrCode sends each QR code as a single length-prefixed command. The same object serves as
 * the printer, status provider and info view.
 */
package ru.torteza.hardware.pos.rexod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosInfoReader;
import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hardware.pos.generic.AbstractPosPrinter;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PrinterConfig;
import ru.torteza.hdw.dev.printer.pos.PrinterInfo;
import ru.torteza.hdw.dev.printer.pos.QrCodePrinter;
import ru.torteza.hdw.dev.printer.pos.StatusProvider;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class RexodPrinter extends AbstractPosPrinter  implements QrCodePrinter, PrinterInfo {
    
    protected final BidirectionPort port;
    protected final Logger logger;
    private final PosStatusReader statusReader;
    private final PosInfoReader infoReader;
    
    public RexodPrinter(SerialPort port, PrinterConfig ck, Logger logger) {
        this(port, ck, "rexod", logger);
    }

    public RexodPrinter(UsbPort port, PrinterConfig ck, Logger logger) {
        this(port, ck, "rexod", logger);
    }

    /**
     * Both readers are created on the same port object that then gets the 2000 ms timeout, so
     * their queries run under it too.
     */
    public RexodPrinter(BidirectionPort port, PrinterConfig ck, String name, Logger logger) {
        super(port, ck, name, logger);
        this.port = port;
        this.logger = logger;
        statusReader = new RexodStatusReader(port, logger);
        infoReader = new RexodInfoReader(port);
        
        port.setTimeout(2000);
    }

    @Override
    public PrinterInfo asInfo() {
        return this;
    }

    @Override
    public PosPrinterState readStatus() throws IOException {
        return statusReader.readState();
    }
    
    @Override
    public StatusProvider asStatusProvider() {
        return this;
    }

    @Override
    public int getErrorCode() throws IOException {
        return infoReader.readErrorCode();
    }

    @Override
    public String getManufacturer() throws IOException {
        return "Rexod";
    }

    @Override
    public String getFirmwareVersion() throws IOException {
        return infoReader.readFirmwareVersion();
    }

    @Override
    public String getModelName() throws IOException {
        return infoReader.readModelName();
    }

    @Override
    public QrCodePrinter asPrinter() {
        return this;
    }


    @Override
    public int getSupportedImageCount() {
        return 1;
    }
    
    @Override
    protected void printImageUnsupported(File f) {
        logger.info("Not supported");
    }
    
    @Override
    public void printQrCode(String text) throws IOException {
        // Encoding to UTF-8 before measuring means the length counts bytes, not characters.
        // "Привет" is 6 characters but 12 bytes, so 12 goes into the length field.
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        // The command is a fixed six-byte header, then the byte length as two bytes from
        // ByteUtil.Numbers.toBytes, then the text. Because the length is taken from textBytes
        // itself, it always matches the payload that follows.
        byte[] data = ByteUtil.concat(new byte[][] {
                new byte[] {
                    29, 108, (byte) 200, 0, 0, 10
                },
                ByteUtil.Numbers.toBytes(
                        textBytes.length, 2),
                textBytes});
        
        // The complete command, payload included, is logged before writing, so each QR's content
        // appears in the log.
        logger.info("QR bytes: {}", ByteUtil.toHexString(data));
        
        port.write(data);
    }
}
