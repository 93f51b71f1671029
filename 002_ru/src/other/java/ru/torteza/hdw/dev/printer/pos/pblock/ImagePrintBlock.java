/*
 * Prints a stored logo image, found by name under the logo path, through the printer's ImageApi at
 * the given size flags. Printers without an image API skip the block.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.PrnUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;

public class ImagePrintBlock implements PrintBlock {

    private final String name;
    private final int size;
    private final Logger log;

    public ImagePrintBlock(String name, int size, Logger log) {
        this.name = name;
        this.size = size;
        this.log = log;
    }

    @Override
    public void print(PosPrinterApi api) throws IOException {
        if (api.getImageApi() != null) {
            // Any failure, including an I/O error, is logged here and does not reach the caller.
            try {
                api.getImageApi().printImage(PrnUtils.getLogoPath(name), size);
            } catch (Exception ex) {
                log.error("Error on print image", ex);
            }
        }
    }

    @Override
    public String toString() {
        return "ImagePrintBlock{" + "name=" + name + ", size=" + size + '}';
    }
}
