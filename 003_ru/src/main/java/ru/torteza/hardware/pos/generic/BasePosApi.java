/*
 * Implements the printer operations shared by the POS models on top of a bidirectional port. Each
 * operation names a command, PosCommandSet turns that name, with a value or parameter, into bytes
 * for this printer type, and the bytes are written straight to the port. Text passes through
 * custom-font handling and tag expansion before it is encoded, and images are handed to
 * ImagePrinting. The model subclasses shown add only status reading.
 */
package ru.torteza.hardware.pos.generic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosCommandSet;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.HardwareConfig;
import ru.torteza.hdw.dev.printer.pos.FontApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.ImagePrinting;
import ru.torteza.hdw.dev.printer.pos.PrinterInfoApi;
import ru.torteza.hdw.dev.printer.pos.PrinterReader;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.RawPrinterApi;
import ru.torteza.hdw.dev.printer.pos.Task2;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.font.CustomFontLoader;
import ru.torteza.io.BidirectionPort;

public abstract class BasePosApi implements ImageApi, PosPrinterApi {
    private final BidirectionPort port;
    private final PosPrintOptions options;
    private final Logger logger;
    private final PosCommandSet commandBuilder;
    private final String printerType;

    public BasePosApi(BidirectionPort port, PosPrintOptions options, String type, Logger log) {
        if (port == null)
            throw new NullPointerException("BidirectionPort is null");
        if (options == null)
            throw new NullPointerException("PosPrtOptions is null");
        this.port = port;
        this.options = options;
        logger = log;
        printerType = type;
        // Set before any command is written, so all later reads and writes on this port use it.
        port.setTimeout(2000);
        commandBuilder = new PosCommandSet(type, log);
        // The configured width and left margin are multiplied by 8 (a shift by 3). A width of 48
        // becomes alias value 384 and a margin of 2 becomes 16, and initPrinter sends the same
        // scaled values.
        commandBuilder.defineAlias('w', options.getWidth() << 3);
        commandBuilder.defineAlias('l', options.getLeftMargin() << 3);
    }

    @Override
    public final void open() throws IOException {
        port.open();
    }

    @Override
    public final void disconnect() {
        port.close();
    }

    @Override
    public final void initPrinter() throws IOException {
        logger.info("Lm=" + (options.getLeftMargin() << 3) + ", wd=" + (options.getWidth() << 3));
        // Commands go out as clear, width, left margin, spacing, font and code page, and any extra
        // init bytes configured for this printer type are written last.
        writeRaw("clear");
        sendCommandWithParam("width", options.getWidth() << 3);
        sendCommandWithParam("left", options.getLeftMargin() << 3);
        sendCommandWithValue("span", options.getSpacing());
        sendCommandWithValue("font", options.getFont());
        // Only "cp1250", in any letter case, selects code page value 0x2d; every other encoding
        // name, null included, sends 0x00.
        if ("cp1250".equalsIgnoreCase(options.getEncode())) {
            sendCommandWithValue("encoding", 0x2d);
        } else {
            sendCommandWithValue("encoding", 0x00);
        }
        byte[] addInit;
        // The extra sequence is read as hex from the hardware config under a DeviceId built from
        // printerType with both numeric parts 0; when the lookup returns null, nothing more is
        // written.
        if ((addInit = HardwareConfig.getHexProperty(new DeviceId((short) 0, printerType, (short) 0), "init")) != null) {
            port.write(addInit);
        }
    }

    /**
     * Selects the printer's code page the way initPrinter does for the configured encoding.
     */
    @Override
    public final void setEncoding(String name) throws IOException {
        sendCommandWithValue("encoding", "cp1250".equalsIgnoreCase(name) ? 0x2d : 0x00);
    }

    @Override
    public final void reset() throws IOException {
        writeRaw("reset");
    }

    @Override
    public void printText(String text) throws IOException {
        logger.info("Text encode: " + options.getEncode());
        // Custom-font handling runs on the raw text before tag expansion. An unknown encoding name
        // makes getBytes throw UnsupportedEncodingException, which is an IOException.
        text = CustomFontLoader.applyCustomFont(this, options, printerType, text);
        byte[] data = expandTags(text).getBytes(options.getEncode());
        port.write(data);
    }

    @Override
    public void scroll(int scroll) throws IOException {
        sendCommandWithParam("scroll", scroll);
    }

    @Override
    public final void cut(int type) throws IOException {
        sendCommandWithValue("cut", type);
    }

    @Override
    public void eject(int steps) throws IOException {
        sendCommandWithParam("eject",steps);
    }

    /**
     * These optional sub-APIs, except the image API this class implements, return null here, so
     * callers must check before use.
     */
    @Override
    public PrinterInfoApi getPrinterInfoApi() {
        return null;
    }

    @Override
    public ImageApi getImageApi() {
        return this;
    }

    @Override
    public PrinterReader getStatisticApi() {
        return null;
    }

    @Override
    public FontApi getFontApi() {
        return null;
    }

    @Override
    public RawPrinterApi getRawApi() {
        return null;
    }

    /**
     * The three helpers differ only in which PosCommandSet lookup builds the bytes: by name alone,
     * with a typed value, or with a numeric parameter. Each writes its result at once.
     */
    private void writeRaw(String command) throws IOException {
        port.write(commandBuilder.getCommand(command));
    }

    private void sendCommandWithValue(String command, int type) throws IOException {
        port.write(commandBuilder.getTypedCommand(command, type));
    }

    private void sendCommandWithParam(String command, int param) throws IOException {
        port.write(commandBuilder.getCommandWithValue(command, param));
    }

    private String expandTags(String text) {
        // Each tag key in the text is replaced by its bytes decoded with the configured encoding,
        // so that getBytes with the same encoding gives those bytes back, wherever the encoding
        // maps them one-to-one.
        Map<String, byte[]> tags = commandBuilder.getTags();
        for (Map.Entry<String, byte[]> entry : tags.entrySet()) {
            byte[] value = entry.getValue();
            String data = null;
            if (value != null) {
                try {
                    data = new String(value, options.getEncode());
                } catch (IOException ex) {
                    logger.error("Error on process string", ex);
                }
            }
            // A tag whose bytes are null, or fail to decode, is removed from the text;
            // replacements follow the map's iteration order.
            text = text.replace(entry.getKey(), data != null ? data : "");
        }
        return text;
    }

    @Override
    public final void loadImage(File path) throws IOException, WrongImageException, InterruptedException {
        if (path == null )
            throw new NullPointerException("File is null");
        // A missing or unreadable file fails here with FileNotFoundException before any byte
        // reaches the port.
        if (!path.canRead())
            throw new FileNotFoundException("Image file is not found: "+path.getAbsolutePath());
        printImage(path);
    }

    @Override
    public final void loadImageWithMode(File path, int size) throws IOException, WrongImageException, InterruptedException {
        printImageWithSize(path, size);
    }

    /**
     * Protected so a model subclass can change how a loaded image is sent; by default the port
     * goes to ImagePrinting.
     */
    protected void printImage(File path) throws WrongImageException, IOException, InterruptedException {
        ImagePrinting.printLoadedImage(port, path, logger);
    }

    protected void printImageWithSize(File path, int size) throws IOException, WrongImageException, InterruptedException {
        ImagePrinting.printRaster(port, path, logger);
    }

    @Override
    public final String getPort() {
        return port.asStr();
    }

    @Override
    public Task2 getSecurityApi() {
        return null;
    }
}
