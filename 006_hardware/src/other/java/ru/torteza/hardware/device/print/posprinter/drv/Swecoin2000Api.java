/*
 * Shared base for Swecoin printers on any Port. The constructor fills the tag map and takes the
 * text encoding from a system property. init can override that encoding with a non-empty option,
 * then writes the left-align, bold-end and underline-end tag bytes so printing starts from a known
 * state. print runs the inherited printing and then makes one more write; scroll writes one
 * newline per line, and both cut methods go through fullCut.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.io.Port;

/**
 * Код, общий для swecoin
 *
 */
public abstract class Swecoin2000Api<T extends Port> extends GenericPrinterApi2<T> {

    public Swecoin2000Api(T port) {
        super(port);

        tags.put(Tags.BoldBegin, new byte[]{});
        tags.put(Tags.BoldEnd, new byte[]{});
        tags.put(Tags.UnderLineBegin, new byte[]{});
        tags.put(Tags.UnderLineEnd, new byte[]{});

        tags.put(Tags.AlignCenter, new byte[]{});
        tags.put(Tags.AlignLeft, new byte[]{});
        tags.put(Tags.AlignRight, new byte[]{});

        tags.put(Tags.SmallBegin, null);
        tags.put(Tags.SmallEnd, null);

        // Encoding precedence is: this default, then a non-empty SystemProp value, then a
        // non-empty options value in init.
        encoding = "";
        String pEnc = SystemProp.getPrinterEncode();
        if (pEnc != null && !pEnc.isEmpty()) {
            encoding = pEnc;
        }

    }

    @Override
    public void scroll(int scroll) throws IOException {
        for (int i = 0; i < scroll; i++) {
            // Writes one newline per requested line; a count of zero or less writes nothing.
            port.write("\n".getBytes());
        }
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        //полная отрезка
        port.write(new byte[]{});
    }

    @Override
    public void partialCut() throws IOException {
        // Partial cut takes the same path as a full cut.
        this.fullCut();
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public void reset() throws IOException {

    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        // A null or empty option keeps the encoding chosen in the constructor.
        if (options.getEncoding() != null && !options.getEncoding().isEmpty()) {
            encoding = options.getEncoding();
        }
        // The 500 ms timeout is set before the three state-reset writes.
        port.setTimeout(500);
        //Все теги поставить в выключенное положение
        port.write(tags.get(Tags.AlignLeft));
        port.write(tags.get(Tags.BoldEnd));
        port.write(tags.get(Tags.UnderLineEnd));
    }

    @Override
    public void print(String text) throws IOException {
        // The inherited print runs first, then the extra write follows the text.
        super.print(text);
        port.write(new byte[]{});
    }

    @Override
    public Port getConnection() {
        return port;
    }

    @Override
    public String getVendor() {
        return "Swecoin";
    }

    @Override
    public String getModel() {
        return "";
    }

}
