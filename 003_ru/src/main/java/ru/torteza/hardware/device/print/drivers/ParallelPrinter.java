/*
 * ESC/POS driver for a parallel port, where status comes from the port's signal lines instead of a
 * query, and stored logos print as raster images.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hdw.dev.printer.pos.ImagePrinting;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.system.util.PathUtils;

public class ParallelPrinter extends EscPosPrinter<ParallelPort> {


    public ParallelPrinter(ParallelPort port) {
        super(port);

        // Null entries make replaceTags drop the alignment, small and underline tags. For
        // SmallBegin and SmallEnd this also means the width and margin bytes are not inserted.
        tagBytes.put(Tags.AlignCenter, null);
        tagBytes.put(Tags.AlignLeft, null);
        tagBytes.put(Tags.AlignRight, null);
        tagBytes.put(Tags.SmallBegin, null);
        tagBytes.put(Tags.SmallEnd, null);
        tagBytes.put(Tags.UnderLineBegin, null);
        tagBytes.put(Tags.UnderLineEnd, null);

    }


    @Override
    public final PrinterStatus getStatus() throws IOException {
        // No command is sent: online, error and paper-out come straight from the port lines, and
        // paper near end is not set here.
        PrinterStatus status = new PrinterStatus();
        status.setOnline(port.isSelected());
        status.setError(port.isError());
        status.setPaperEnd(port.isPaperOut());

        return status;
    }


    @Override
    public final void reserveFile(String name, int size) throws IOException {
        try {
            // Prints the named logo as a raster, as the bidirectional driver does; image errors
            // are logged and an interrupt re-sets the thread's flag.
            ImagePrinting.printRaster(port, PathUtils.getFilePath("/templates/logo/" + name), log);
        } catch (WrongImageException ex) {
            log.error("Error on print image", ex);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


}
