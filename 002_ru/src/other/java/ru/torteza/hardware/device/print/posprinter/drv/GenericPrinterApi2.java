/*
 * Base driver that turns tagged text into ESC/POS-style byte commands for a printer reached
 * through a generic Port. The constructor fills a map from tags to bytes, and subclasses overwrite
 * entries in it after calling super. init writes the setup commands and records the width, margin
 * and init sequence that processTags later reuses. print replaces every tag marker in the text
 * with its bytes, decoded through the current encoding, and writes the result, so init should run
 * first for the configured encoding and init sequence to apply. The class is abstract, and the
 * drivers built on it add status reading.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.Port;

public abstract class GenericPrinterApi2<T extends Port> extends BasePrinterApi {

    protected T port;
    protected Logger log;
    protected String encoding;
    /**
     * Byte sequence for each tag; processTags deletes the marker of any tag that has no entry.
     */
    protected Map<Tags, byte[]> tags;

    /**
     * Rebuilt on every init call and null until the first one.
     */
    protected byte[] cmdWidth;
    protected byte[] cmdMargin;

    /**
     * Width and margin commands, plus the font and span entries, joined in init and appended to
     * the SmallBegin and SmallEnd replacements. Before init it is null, so those two tags get only
     * their own bytes, because the failed conversion is caught.
     */
    private byte[] initSeq;

    public GenericPrinterApi2( T port) {
        // A null port is rejected here rather than failing on the first write.
        if( port ==  null ) {
            throw new java.lang.IllegalArgumentException("Нуждаюсь в Port");
        }

        this.port = port;
        // Default code page name, replaced in init only by a non-null, non-empty option value.
        this.encoding = "866";
        log = LoggerFactory.getLogger("print");

        // EnumMap iterates in Tags declaration order, which is also the order in which processTags
        // replaces markers.
        tags = new EnumMap<Tags, byte[]>(Tags.class);
        tags.put( Tags.BoldBegin, new byte[] {});
        tags.put( Tags.BoldEnd, new byte[] {});
        tags.put( Tags.UnderLineBegin, new byte[] {});
        tags.put( Tags.UnderLineEnd, new byte[] {});
        tags.put( Tags.AlignCenter, new byte[] {});
        tags.put( Tags.AlignLeft, new byte[] {});
        tags.put( Tags.AlignRight, new byte[] {});
        tags.put( Tags.UpsideDownBegin, new byte[] {});
        tags.put( Tags.UpsideDownEnd, new byte[] {});
        tags.put( Tags.SmallBegin, new byte[] {});
        tags.put( Tags.SmallEnd, new byte[] {});
        tags.put( Tags.ReverseBegin, new byte[] {});
        tags.put( Tags.ReverseEnd, new byte[] {});
        tags.put( Tags.Br, new byte[] {});
        tags.put( Tags.DoubleWidthBegin, new byte[] {});
        tags.put( Tags.DoubleWidthEnd, new byte[] {});
        tags.put( Tags.DoubleHeightBegin, new byte[] {});
        tags.put( Tags.DoubleHeightEnd, new byte[] {});
        tags.put( Tags.DoubleSizeBegin, new byte[] {});
        tags.put( Tags.DoubleSizeEnd, new byte[] {});
        tags.put( Tags.Eq, new byte[] {});
        tags.put( Tags.Euro, new byte[] {});
        tags.put(Tags.Image, new byte[]{});
        tags.put(Tags.BarcodeItf, new byte[]{});
        tags.put( Tags.BarcodeCode39, new byte[]{});
        tags.put( Tags.BarcodeCode39Small, new byte[]{});
        tags.put( Tags.BarcodeCodabar, new byte[]{});
        tags.put( Tags.BarcodeCode93, new byte[]{});
        tags.put( Tags.BarcodeCode128, new byte[]{});
        tags.put( Tags.BarcodeCodabarSmall, new byte[]{});
        tags.put( Tags.Null, new byte[]{});
    }

    /**
     * Инициализация принтера
     *
     * @param options Настройки принтера
     * @throws IOException
     */
    @Override
    public void init(final PosPrinterOptions options) throws IOException {
        if (options.getEncoding() != null && !options.getEncoding().isEmpty()) {
            encoding = options.getEncoding();
        }

        // Short timeout for the setup writes; print and fullCut set their own.
        port.setTimeout(200);
        // Все отключаем
        log.debug("Init printer");
        // Bold, underline, double width and alignment are returned to off/left before the options
        // below are applied.
        port.write(tags.get(Tags.BoldEnd));
        port.write(tags.get(Tags.UnderLineEnd));
        port.write(tags.get(Tags.AlignLeft));
        port.write(tags.get(Tags.DoubleWidthEnd));
        // Сохраняем последовательность для инициализации после отключения режима SMALL
        List<Byte> init = new LinkedList<Byte>();

        // Коды шрифтов (27; 33; n)
        log.info("Font: " + options.getFontSize());
        // Only font sizes 1 and 2 send ESC ! with n of 0 or 1; any other value leaves the
        // printer's current font.
        if ( options.getFontSize() == 1 ) {
            port.write((byte) 0x1B, (byte) 0x21, (byte) 0x00);
            ByteUtils.add(init, new byte []{});
        } else if( options.getFontSize() == 2 ) {
            port.write((byte) 0x1B, (byte) 0x21, (byte) 0x01);
            ByteUtils.add(init, new byte []{});
        }

        // Ширина  (29; 87)
        log.debug("Set width to " + options.getWidth());
        // The width option is multiplied by 8 and sent low byte first: width 72 gives 576 =
        // 0x0240, so nL = 0x40 and nH = 0x02. Only the low 16 bits of the product reach the
        // printer.
        int width = options.getWidth() * 8;
        byte nL = (byte) (width & 0xFF);
        byte nH = (byte) ((width >> 8) & 0xFF);
        cmdWidth = new byte[]{0x1D, 0x57, nL, nH};
        ByteUtils.add(init, cmdWidth);
        port.write(cmdWidth);

        // Левый отступ (29; 76)
        log.debug("Set left margin to " + options.getLeftMargin());
        // Same encoding as the width: margin 2 gives 16, so nL = 0x10 and nH = 0x00.
        int leftMargin = options.getLeftMargin() * 8;
        nL = (byte) (leftMargin & 0xFF);
        nH = (byte) ((leftMargin >> 8) & 0xFF);
        cmdMargin = new byte[]{0x1D, 0x4C, nL, nH};
        ByteUtils.add(init, cmdMargin);
        port.write(cmdMargin);

        // Межстрочный интервал (27; 51; n)
        log.info("Span: " + options.getSpan());
        // Spans 1 and 3 set explicit spacing with ESC 3 n, span 2 sends ESC 2, and any other value
        // sends nothing.
        if( options.getSpan() == 1 ) {
            port.write((byte) 0x1B, (byte) 0x33, (byte) 0x01);
            ByteUtils.add(init, new byte []{});
        } else if( options.getSpan() == 2 ) {
            port.write((byte) 0x1B, (byte) 0x32);
            ByteUtils.add(init, new byte []{});
        } else if( options.getSpan() == 3 ) {
            port.write((byte) 0x1B, (byte) 0x33, (byte) 0x50);
            ByteUtils.add(init, new byte []{});
        }

        // Built after width, margin and span, so later processTags calls use this init's values.
        // The code page command below is not part of it.
        initSeq = ByteUtils.convert(init);

        // Кодовая страница ( 27; 116; n )
        log.info("Set encoding to " + encoding);
        // Only the exact string "858" selects table 0x13; every other encoding, including the
        // default "866", sends 0x11.
        if ("858".equals(encoding)) {
            port.write((byte) 0x1B, (byte) 0x74, (byte) 0x13);
        } else {
            port.write((byte) 0x1B, (byte) 0x74, (byte) 0x11);
        }
    }

    /**
     * Выполняет печать текстовой строки
     *
     * @param text
     * @throws IOException
     */
    @Override
    public void print(String text) throws IOException {
        log.debug("Start print, replace tags");
        // Tags are replaced first so that the timeout below is sized on the text actually sent.
        text = processTags(text);
        log.debug("text=" + text);
        // 1 s plus 4 ms per character: a 250-character text gets 2000 ms.
        port.setTimeout(1000 + text.length() * 4);
        port.write(text.getBytes(encoding));
        log.debug("Stop print");
    }

    /**
     * Прокрутка пленки
     *
     * @throws IOException
     */
    @Override
    public void scroll( int scroll ) throws IOException {
        // A count of zero or less sends nothing; each step prints a space followed by the Br
        // bytes.
        if(scroll > 0 ) {
            for(int i = 0; i < scroll; i++) {
                port.write(" ".getBytes());
                port.write(tags.get( Tags.Br ));
            }
        }
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        // The line feed goes first so the last buffered line prints before ESC m cuts.
        port.write( (byte ) 0x0A, (byte) 0x1B, (byte) 0x6D );
    }

    @Override
    public void partialCut() throws IOException {
        // No separate partial cut command; this reuses fullCut, timeout included.
        fullCut();
    }

    @Override
    public void dispense(int steps) throws IOException {
    }

    @Override
    public Port getConnection() {
        return port;
    }

    /**
     * Подстановка тегов
     *
     * @param text
     * @return
     */
    protected String processTags(String text) {
        // Each marker is replaced with its bytes decoded in the current encoding. A tag with no
        // entry, or whose bytes cannot be decoded, has its marker removed.
        for (Tags tag : Tags.values()) {
            String data = null;
            if( tags.get( tag ) != null ) {
                try {
                    data = new String(tags.get(tag), encoding);
                    if (tag == Tags.SmallBegin ) {
                        data += new String(initSeq, encoding);
                    } else if (tag == Tags.SmallEnd ) {
                        data += new String(initSeq, encoding);
                    }
                } catch(Throwable ex) {
                    // Any failure is logged and not rethrown, and data keeps whatever was built
                    // before the failure.
                    log.error("Ошибка при обработке строки", ex);
                }
            }

            text = text.replace(tag.getString(), data == null ? "" : data);
        }

        return text;
    }

    @Override
    public String getVendor() {
        return "Generic";
    }

    @Override
    public String getModel() {
        return "Generic";
    }

    @Override
    public String getFirmware() {
        return "";
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public void loadImage(File file) throws IOException {
        // A bad image is only logged; an interrupt restores the thread's interrupt flag and
        // returns without throwing.
        try {
            EscPosUtils.loadImage(port, file, log);
        } catch(WrongImageException ex) {
            log.error("Error on load image", ex);
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void reset() throws IOException {
        // ESC @ resets the printer, so the settings written by init stay lost until init runs
        // again.
        port.write( (byte ) 0x1B, (byte) 0x40 );
    }
}
