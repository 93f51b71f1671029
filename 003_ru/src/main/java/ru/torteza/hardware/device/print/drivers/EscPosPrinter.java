/*
 * Shared ESC/POS driver core that holds the port, the charset and a table mapping each markup tag
 * to the printer bytes it becomes. setConfig must run first: it fixes the charset and sends font,
 * width, margin, line spacing and code table commands. It also builds the bytes that SmallBegin
 * and SmallEnd later insert. setModel turns tagged text into bytes through replaceTags and writes
 * it, while setMode, reset, feed and sendFile send line feeds, cut, initialize and image commands.
 * Subclasses adjust the tag table in their constructors and replace the status and identity
 * queries.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.hdw.dev.printer.pos.ImagePrinting;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.Port;

/**
 * Базовый принтер, выводящий стандартные команды на основе стандарта ESC-POS
 */
public abstract class EscPosPrinter<T extends Port> extends BasePrinterApi {
    protected T port;
    protected Logger log;
    /**
     * Charset name used both to turn tag bytes into text in replaceTags and to turn the final text
     * back into bytes in setModel.
     */
    protected String encoding;
    /**
     * Every tag gets an entry in the constructor, and an empty array removes the tag from text.
     * Subclasses may overwrite entries, even with null, which replaceTags also treats as removal.
     */
    protected Map<Tags, byte[]> tagBytes;
    /**
     * Built by setConfig; smallFontBytes stays null until it runs.
     */
    private byte[] widthCommand, marginCommand, smallFontBytes;

    public EscPosPrinter(T port) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в Port");
        this.port = port;
        encoding = "866";
        log = LoggerFactory.getLogger("print");
        tagBytes = new EnumMap<Tags, byte[]>(Tags.class);


        tagBytes.put(Tags.BoldBegin, new byte[]{});
        tagBytes.put(Tags.BoldEnd, new byte[]{});
        tagBytes.put(Tags.UnderLineBegin, new byte[]{});
        tagBytes.put(Tags.UnderLineEnd, new byte[]{});
        tagBytes.put(Tags.AlignCenter, new byte[]{});
        tagBytes.put(Tags.AlignLeft, new byte[]{});
        tagBytes.put(Tags.AlignRight, new byte[]{});
        tagBytes.put(Tags.UpsideDownBegin, new byte[]{});
        tagBytes.put(Tags.UpsideDownEnd, new byte[]{});
        tagBytes.put(Tags.SmallBegin, new byte[]{});
        tagBytes.put(Tags.SmallEnd, new byte[]{});
        tagBytes.put(Tags.ReverseBegin, new byte[]{});
        tagBytes.put(Tags.ReverseEnd, new byte[]{});
        // Br is the only entry with bytes in the base table: a single line feed.
        tagBytes.put(Tags.Br, new byte[]{0x0a});
        tagBytes.put(Tags.DoubleWidthBegin, new byte[]{});
        tagBytes.put(Tags.DoubleWidthEnd, new byte[]{});
        tagBytes.put(Tags.DoubleHeightBegin, new byte[]{});
        tagBytes.put(Tags.DoubleHeightEnd, new byte[]{});
        tagBytes.put(Tags.DoubleSizeBegin, new byte[]{});
        tagBytes.put(Tags.DoubleSizeEnd, new byte[]{});
        tagBytes.put(Tags.Eq, new byte[]{});
        tagBytes.put(Tags.Euro, new byte[]{});
        tagBytes.put(Tags.Image, new byte[]{});
        tagBytes.put(Tags.BarcodeItf, new byte[]{});
        tagBytes.put(Tags.BarcodeCode39, new byte[]{});
        tagBytes.put(Tags.BarcodeCode39Small, new byte[]{});
        tagBytes.put(Tags.BarcodeCodabar, new byte[]{});
        tagBytes.put(Tags.BarcodeCode93, new byte[]{});
        tagBytes.put(Tags.BarcodeCode128, new byte[]{});
        tagBytes.put(Tags.BarcodeCodabarSmall, new byte[]{});
        tagBytes.put(Tags.Null, new byte[]{});
    }


    @Override
    public void setConfig(PrintOptions options) throws IOException {
        // A null or blank encoding keeps the current one, initially "866".
        if (options.getEncoding() != null && !options.getEncoding().isEmpty())
            encoding = options.getEncoding();
        port.setTimeout(200);
        log.debug("Init printer");
        // Closes styles that earlier text may have left open; with the base table these arrays are
        // empty.
        port.write(tagBytes.get(Tags.BoldEnd));
        port.write(tagBytes.get(Tags.UnderLineEnd));
        port.write(tagBytes.get(Tags.AlignLeft));
        port.write(tagBytes.get(Tags.DoubleWidthEnd));
        List<Byte> init = new LinkedList<Byte>();
        log.info("Font: " + options.getFontSize());
        // ESC ! with 0 or 1 selects the font for sizes 1 and 2; any other size sends nothing and
        // the printer keeps its current font.
        if (options.getFontSize() == 1) {
            port.write((byte) 0x1b, (byte) 0x21, (byte) (0x00));
            ByteUtils2.addBytes(init, new byte[]{});
        } else if (options.getFontSize() == 2) {
            port.write((byte) 0x1b, (byte) 0x21, (byte) (0x01));
            ByteUtils2.addBytes(init, new byte[]{});
        }

        log.debug("Set width to " + options.getWidth());
        // Width is given in units of eight and sent as low and high bytes: width 72 gives 576, so
        // nL is 0x40 and nH is 2.
        int width = options.getWidth() << 3;
        byte nL = (byte) (width);
        byte nH = (byte) (width >> 8);
        widthCommand = new byte[]{0x1d, 0x57, nL, nH};
        ByteUtils2.addBytes(init, widthCommand);
        port.write(widthCommand);

        log.debug("Set left margin to " + options.getLeftMargin());
        // The left margin is scaled the same way: margin 2 gives 16, sent as 0x10 and 0.
        int leftMargin = options.getLeftMargin() << 3;
        nL = (byte) (leftMargin);
        nH = (byte) (leftMargin >> 8);
        marginCommand = new byte[]{0x1d, 0x4c, nL, nH};
        ByteUtils2.addBytes(init, marginCommand);
        port.write(marginCommand);


        log.info("Span: " + options.getSpan());
        // Span chooses line spacing: 1 and 3 send ESC 3 with 1 or 0x50, and 2 sends ESC 2 for the
        // default spacing; other values send nothing.
        if (options.getSpan() == 1) {
            port.write((byte) 0x1b, (byte) 0x33, (byte) (0x01));
            ByteUtils2.addBytes(init, new byte[]{});
        } else if (options.getSpan() == 2) {
            port.write((byte) 0x1b, (byte) 0x32);
            ByteUtils2.addBytes(init, new byte[]{});
        } else if (options.getSpan() == 3) {
            port.write((byte) 0x1b, (byte) 0x33, (byte) (0x50));
            ByteUtils2.addBytes(init, new byte[]{});
        }

        // The empty arrays add nothing, so these bytes are the width command followed by the
        // margin command.
        smallFontBytes = ByteUtils2.toBytes(init);

        log.info("Set encoding to " + encoding);
        // ESC t selects the printer's code table: 19 for "858", 17 for any other encoding.
        if ("858".equals(encoding))
            port.write((byte) 0x1B, (byte) 't', (byte) (19));
        else
            port.write((byte) 0x1B, (byte) 't', (byte) (17));
    }


    @Override
    public void setModel(String text) throws IOException {
        //Заменяем тэги на команды принтера
        log.debug("Start print, replace tags");
        text = replaceTags(text);
        log.debug("text=" + text);
        // The timeout grows with the text, 1000 plus four per character, so 500 characters give
        // 3000.
        port.setTimeout(1000 + (text.length() << 2));
        port.write(text.getBytes(encoding));
        log.debug("Stop print");
    }


    @Override
    public void setMode(int scroll) throws IOException {
        // Each scroll step prints a space and a line feed; zero or a negative count writes
        // nothing.
        if (scroll > 0) {
            for (int i = 0; i < scroll; ++i) {
                port.write(" ".getBytes());
                port.write(tagBytes.get(Tags.Br));
            }
        }
    }


    @Override
    public void reset() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        // A line feed first, then ESC m to cut the paper.
        port.write((byte) 0x0A, (byte) 0x1B, (byte) 0x6D);
    }


    @Override
    public void cut() throws IOException {
        // Cutting sends the same command sequence as reset.
        reset();

    }


    @Override
    public void setDensity(int steps) throws IOException {
    }


    @Override
    public Port getPort() {
        return port;
    }


    protected final String replaceTags(String text) {
        String data;
        // Tags are replaced in enum order, with every occurrence of a tag's markup string replaced
        // at once. A tag with no entry or a null entry is replaced by nothing. For SmallBegin and
        // SmallEnd, the width and margin commands built in setConfig are appended to the tag's own
        // bytes.
        for (Tags tag : Tags.values()) {
            data = null;
            if (tagBytes.get(tag) != null) {
                try {
                    data = new String(tagBytes.get(tag), encoding);
                    if (tag == Tags.SmallBegin)
                        data = data + new String(smallFontBytes, encoding);
                    else if (tag == Tags.SmallEnd)
                        data = data + new String(smallFontBytes, encoding);
                } catch (Throwable ex) {
                    log.error("Ошибка при обработке строки", ex);
                }
            }

            text = text.replace(tag.getString(), data == null ? "" : data);
        }

        return text;
    }

    @Override
    public String getFirmware() {
        // Identity values for printers that cannot be queried; BarcodePrinter also returns them
        // when its queries fail.
        return "Generic";
    }

    @Override
    public String getModel() {
        return "Generic";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public final void sendFile(File file) throws IOException {
        try {
            // Image errors are logged rather than thrown, and an interrupt re-sets the thread's
            // interrupt flag.
            ImagePrinting.printLoadedImage(port, file, log);
        } catch (WrongImageException ex) {
            log.error("Error on load image", ex);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void feed() throws IOException {
        // ESC @ initializes the printer, clearing the modes that setConfig sent.
        port.write((byte) 0x1b, (byte) 0x40);
    }

}
