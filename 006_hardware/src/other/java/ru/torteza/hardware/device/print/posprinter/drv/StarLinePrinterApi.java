/*
 * Base for Star printers on any BasePort. The constructor fills the inherited tag map with byte
 * sequences and gives the small-text tags null entries. init sets a timeout and makes two writes,
 * scroll makes a single write for any positive count, and both cut methods go through fullCut.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.io.BasePort;

/**
 * Работа с posprinter Star
 *
 */
public abstract class StarLinePrinterApi<T extends BasePort> extends GenericPrinterApi2<T> {

    public StarLinePrinterApi(T port) {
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
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // The count is only logged: scroll(1) and scroll(10) write the same bytes, and zero or
        // less writes nothing.
        if (scroll > 0) {
            log.debug("Scroll data to " + scroll);
            port.write(new byte[]{});
        }
    }

    @Override
    public void fullCut() throws IOException {
        // A two-second timeout is set before the cut write.
        port.setTimeout(2000);
        log.debug("Cut paper");
        //полная отрезка
        port.write(new byte[]{});
    }

    @Override
    public void partialCut() throws IOException {
        // Partial cut is handled exactly like a full cut.
        this.fullCut();
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        // A 200 ms timeout applies to both writes; the encoding option is only logged and does not
        // change the bytes written.
        port.setTimeout(200);
        log.debug("Init printer");
        port.write(new byte[]{});
        log.debug("Set encoding to " + options.getEncoding());
        port.write(new byte[]{});
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public String getVendor() {
        return "Star";
    }

    @Override
    public String getModel() {
        return "";
    }

}
