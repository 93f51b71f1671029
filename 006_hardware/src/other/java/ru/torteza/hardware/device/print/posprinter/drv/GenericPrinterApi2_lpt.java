/*
 * Drives a printer on a parallel port, where status comes from the port's selected, error and
 * paper-out lines, with no query sent to the printer. The constructor maps the alignment,
 * small-font and underline tags to null, so processTags removes them from printed text instead of
 * sending bytes.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.system.util.PathUtils;

public class GenericPrinterApi2_lpt extends GenericPrinterApi2<ParallelPort> {

    public GenericPrinterApi2_lpt(ParallelPort port) {
        super(port);
        tags.put(Tags.AlignCenter, null);
        tags.put(Tags.AlignLeft, null);
        tags.put(Tags.AlignRight, null);
        tags.put(Tags.SmallBegin, null);
        tags.put(Tags.SmallEnd, null);
        tags.put(Tags.UnderLineBegin, null);
        tags.put(Tags.UnderLineEnd, null);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus status = new PrinterStatus();
        // The port lines are copied directly; near paper end is never set here.
        status.setOnline(port.isSelected());
        status.setError(port.isError());
        status.setPaperEnd(port.isPaperOut());
        return status;
    }

    @Override
    public void printImage(String name, int size) throws IOException {
        try {
            EscPosUtils.printImageAlg2(port,PathUtils.getFilePath("/templates/logo/" + name), size, log);
        } catch (WrongImageException ex) {
            log.error("Error on print image", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

    }

}
