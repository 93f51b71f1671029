/*
 * Drives a printer by writing byte commands to one bidirectional port. Command names become bytes
 * through a Cmd built for the printer type, and the width and left margin are registered as Cmd
 * aliases after being multiplied by 8. init writes the setup sequence, and print, scroll, cut and
 * eject write their own commands. Printed text passes through FontProcessor and tag substitution
 * before it is encoded. Image loading and printing are delegated to EscPosUtils on the same port
 * through protected hooks.
 */
package ru.torteza.hardware.pos.generic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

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
 * Common printer API over one bidirectional port. All optional sub-API getters here but
 * getImageApi return null; subclasses supply getStatus.
 */
public abstract class BaseApi implements PosPrinterApi, ImageApi {
    private final BidirectionPort port;
    private final PosPrtOptions options;
    private final Logger log;
    /**
     * Built once in the constructor; every send and sendParam call and the tag table in
     * processTags come from it.
     */
    private final Cmd cmd;
    private final String type;

    /**
     * A null port or null options throws NullPointerException, while a null log or type is not
     * checked. For example, width 48 and left margin 2 give alias w = 384 and alias l = 16.
     */
    public BaseApi(BidirectionPort port, PosPrtOptions options, String type, Logger log) {
        if (port == null)
            throw new NullPointerException("BidirectionPort is null");

        if (options == null)
            throw new NullPointerException("PosPrtOptions is null");

        this.port = port;
        this.options = options;
        this.log = log;
        this.type = type;

        // Every port handed to this class gets the fixed timeout 2000, replacing whatever the
        // caller set.
        port.setTimeout(2000);
        cmd = new Cmd(type, log);
        cmd.setAlias('w', options.getWidth() * 8);
        cmd.setAlias('l', options.getLeftMargin() * 8);
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    /**
     * Sends clear, then width and left margin as parameter commands, spacing and font as typed
     * commands, and encoding 0. Any extra bytes stored for this type under "init" are written raw
     * after these, and nothing more is written when the lookup gives null.
     */
    public void init() throws IOException {
        log.info("Lm=" + options.getLeftMargin() * 8 + ", wd=" + options.getWidth() * 8);
        send("clear");
        sendParam("width", options.getWidth() * 8);
        sendParam("left", options.getLeftMargin() * 8);
        send("span", options.getSpacing());
        send("font", options.getFont());
        send("encoding", 0);
        // The device id carries only the type, and both of its short fields are 0.
        byte[] addInit = Hardware.getBytesParam(new DeviceId((short) 0, type, (short) 0), "init");
        if (addInit != null)
            port.write(addInit);
    }

    public void reset() throws IOException {
        send("reset");
    }

    /**
     * Text goes through FontProcessor first, then processTags, and is then encoded with the
     * options encoding; the encoding name is logged on every call.
     */
    public void print(String text) throws IOException {
        log.info("Text encode: " + options.getEncode());
        byte[] data = processTags(FontProcessor.process(this, options, type, text)).getBytes(options.getEncode());
        port.write(data);
    }

    public void scroll(int scroll) throws IOException {
        sendParam("scroll", scroll);
    }

    /**
     * The int is passed as the command's variant through send, unlike scroll and eject, which pass
     * their value through sendParam.
     */
    public void cut(int type) throws IOException {
        send("cut", type);
    }

    public void eject(int steps) throws IOException {
        sendParam("eject", steps);
    }

    public InfoApi getInfoApi() {
        return null;
    }

    /**
     * Returns this instance, because BaseApi itself implements ImageApi through loadImage and
     * printImage.
     */
    public ImageApi getImageApi() {
        return this;
    }

    public StatisticApi getStatisticApi() {
        return null;
    }

    public LoadFontApi getLoadFontApi() {
        return null;
    }

    public BarcodeApi getBarcodeApi() {
        return null;
    }

    protected void send(String command) throws IOException {
        port.write(cmd.getCmd(command));
    }

    protected void send(String command, int type) throws IOException {
        port.write(cmd.getCmd(command, type));
    }

    protected void sendParam(String command, int param) throws IOException {
        port.write(cmd.getParamCmd(command, param));
    }

    /**
     * Replaces every occurrence of each tag key with its byte value decoded in the options
     * encoding. A null value, or an encoding that fails with an IOException, replaces the tag with
     * an empty string and the error is only logged. Replacements follow the map's iteration order.
     */
    protected String processTags(String text) {
        Map<String, byte[]> tags = cmd.getTags();
        for (Map.Entry<String, byte[]> e : tags.entrySet()) {
            String   data = null;
            byte[] tv   = e.getValue();
            if (tv != null) {
                try {
                    data = new String(tv, options.getEncode());
                } catch (IOException ex) {
                    log.error("Error on process string", ex);
                }
            }
            text = text.replace(e.getKey(), data != null ? data : "");
        }
        return text;
    }

    /**
     * Only loadImage checks its file: null gives NullPointerException, and an unreadable or
     * missing file gives FileNotFoundException. printImage passes its path straight to the hook.
     */
    public void loadImage(File path) throws IOException, WrongImageException, InterruptedException {
        if (path == null) {
            throw new NullPointerException("File is null");
        }
        if (!path.canRead()) {
            throw new FileNotFoundException("Image file is not found: " + path.getAbsolutePath());
        }
        _loadImage(path);
    }

    public void printImage(File path, int size) throws IOException, WrongImageException, InterruptedException {
        _printImage(path, size);
    }

    /**
     * These two protected hooks are the only place images reach the port, so a subclass can
     * override them to change image handling without touching the public methods.
     */
    protected void _loadImage(File path) throws WrongImageException, IOException, InterruptedException {
        EscPosUtils.loadImage(port, path, log);
    }

    protected void _printImage(File path, int size) throws IOException, WrongImageException, InterruptedException {
        EscPosUtils.printImageAlg2(port, path, size, log);
    }

    public String getPortAsStr() {
        return port.asStr();
    }

    public SecurityApi getSecurityApi() {
        return null;
    }
}
