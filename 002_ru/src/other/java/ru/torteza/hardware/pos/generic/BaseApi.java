/*
 * Drives a printer over one bidirectional port. The constructor builds a Cmd table for the type
 * string and sets the width and margin aliases. Each control method turns a command name into
 * bytes through send or sendParam and writes them to the port. print passes text through
 * FontProcessor, then through tag replacement, then encodes it with the configured charset. Images
 * go through EscPosUtils. Subclasses supply getStatus.
 */
package ru.torteza.hardware.pos.generic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.Cmd;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.fonts.FontProcessor;
import ru.torteza.io.BidirectionPort;

/**
 * Common printer API: named commands from Cmd, chosen by the type string, are written straight to
 * the port. Every optional sub-API getter except getImageApi returns null, so callers must check for it.
 */
public abstract class BaseApi implements PosPrinterApi, ImageApi {
    private final BidirectionPort port;
    private final PosPrtOptions options;
    private final Logger log;
    /**
     * Command table for this printer type. After construction its 'w' and 'l' aliases hold the
     * width and left margin options times 8.
     */
    private final Cmd cmd;
    private final String type;

    @SuppressWarnings("ConstantConditions")
    public BaseApi(final BidirectionPort port, final PosPrtOptions options, final String type, final Logger log) {
        // A null port or null options fails at once. log is not checked here, although init and
        // print call it without a null test.
        if (port == null)
            throw new NullPointerException("BidirectionPort is null");
        if (options == null)
            throw new NullPointerException("PosPrtOptions is null");
        this.port = port;
        this.options = options;
        this.log = log;
        this.type = type;
        // The timeout is set here, before the port is opened; the search code uses 300 for serial
        // and 20 for USB instead.
        port.setTimeout(2000);
        cmd = new Cmd(type, log);
        // Example: an options width of 48 sets alias 'w' to 384, and a left margin of 2 sets 'l'
        // to 16.
        cmd.setAlias('w', options.getWidth() * 8);
        cmd.setAlias('l', options.getLeftMargin() * 8);
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }


    @Override
    public void init() throws IOException {
        log.info("Lm=" + (options.getLeftMargin() * 8) + ", wd=" + (options.getWidth() * 8));
        // clear, width, left, span, font and encoding are written to the port in this order. width
        // and left use the same times-8 values as the aliases.
        send("clear");
        sendParam("width", options.getWidth() * 8);
        sendParam("left", options.getLeftMargin() * 8);
        send("span", options.getSpacing());
        send("font", options.getFont());
        // Only cp1250, in any letter case, selects code 45. Every other encoding, including null,
        // sends 0.
        if ("cp1250".equalsIgnoreCase(options.getEncode())) {
            send("encoding", 45);
        } else {
            send("encoding", 0);
        }
        // Extra init bytes are configured per type under the key "init". When none exist (null),
        // nothing more is written.
        final byte[] addInit = Hardware.getBytesParam(new DeviceId((short) 0, type, (short) 0), "init");
        if (addInit != null) {
            port.write(addInit);
        }
    }

    @Override
    public void reset() throws IOException {
        send("reset");
    }

    @Override
    public void print(final String text) throws IOException {
        log.info("Text encode: " + options.getEncode());
        // The order is FontProcessor, then tag replacement, then encoding. getBytes throws
        // UnsupportedEncodingException, an IOException, for an unknown charset name.
        byte[] data = processTags(
                FontProcessor.process(this, options, type, text)
        ).getBytes(options.getEncode());
        port.write(data);
    }

    @Override
    public void scroll(final int scroll) throws IOException {
        sendParam("scroll", scroll);
    }

    /**
     * This parameter hides the type field. It goes to Cmd.getCmd as the second argument.
     */
    @Override
    public void cut(int type) throws IOException {
        send("cut", type);
    }

    @Override
    public void eject(int steps) throws IOException {
        sendParam("eject", steps);
    }

    @Override
    public InfoApi getInfoApi() {
        return null;
    }

    @Override
    public ImageApi getImageApi() {
        return this;
    }

    @Override
    public StatisticApi getStatisticApi() {
        return null;
    }

    @Override
    public LoadFontApi getLoadFontApi() {
        return null;
    }

    @Override
    public BarcodeApi getBarcodeApi() {
        return null;
    }

    /**
     * send(name, n) and sendParam(name, n) both take an int but use different Cmd lookups, getCmd
     * and getParamCmd. init therefore sends width and left through sendParam, but span and font
     * through send.
     */
    protected void send(final String command) throws IOException {
        port.write(cmd.getCmd(command));
    }

    protected void send(final String command, final int type) throws IOException {
        port.write(cmd.getCmd(command, type));
    }

    protected void sendParam(final String command, int param) throws IOException {
        port.write(cmd.getParamCmd(command, param));
    }

    /**
     * Replaces every occurrence of each tag key in the text with the tag's bytes, decoded as a
     * String in the configured encoding. A tag with null bytes, or one that fails to decode, is
     * removed from the text instead.
     */
    protected String processTags(String text) {
        Map<String, byte[]> tags = cmd.getTags();
        String data;
        for (Map.Entry<String, byte[]> e : tags.entrySet()) {
            // data is reset for each entry so that a failed decode never carries over the previous
            // tag's value.
            data = null;
            final byte[] tv = e.getValue();
            if (tv != null) {
                try {
                    data = new String(tv, options.getEncode());
                } catch (IOException ex) {
                    log.error("Error on process string", ex);
                }
            }
            text = text.replace(e.getKey(), data == null ? "" : data);
        }
        return text;
    }

    /**
     * Only readability is checked before the file goes to _loadImage. A missing file also fails
     * canRead and gives FileNotFoundException. printImage does no such check.
     */
    @Override
    public void loadImage(final File path) throws IOException, WrongImageException, InterruptedException {
        if (path == null) {
            throw new NullPointerException("File is null");
        }
        if (!path.canRead()) {
            throw new FileNotFoundException("Image file is not found: " + path.getAbsolutePath());
        }
        _loadImage(path);
    }

    @Override
    public void printImage(final File path, final int align)
            throws IOException, WrongImageException, InterruptedException {
        _printImage(path, align);
    }

    /**
     * The protected underscored methods hold the actual transfer. Subclasses can override them and
     * keep the public checks.
     */
    protected void _loadImage(final File path) throws WrongImageException, IOException, InterruptedException {
        EscPosUtils.loadImage(port, path, log);
    }

    protected void _printImage(final File path, final int align)
            throws IOException, WrongImageException, InterruptedException {

        // The port, file and align value are passed through unchanged.
        EscPosUtils.printImageAlg2(port, path, align, log);

    }

    @Override
    public String getPortAsStr() {
        return port.asStr();
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }
}
