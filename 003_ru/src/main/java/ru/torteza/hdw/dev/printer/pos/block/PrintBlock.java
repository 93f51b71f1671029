/*
 * Each block prints itself through a PosPrinterApi and passes up I/O errors and interrupts.
 */
package ru.torteza.hdw.dev.printer.pos.block;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;

public interface PrintBlock {

    void print(PosPrinterApi api) throws IOException, InterruptedException;
}
