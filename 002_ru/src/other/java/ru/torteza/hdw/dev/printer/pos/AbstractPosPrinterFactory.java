/*
 * Base PosPrinterFactory whose three createApi methods and createSearchable all return null. A
 * subclass supplies getDescriptor and overrides only the port kinds it supports; callers receive
 * null for the rest.
 */
package ru.torteza.hdw.dev.printer.pos;

import org.slf4j.Logger;

import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public abstract class AbstractPosPrinterFactory implements PosPrinterFactory {

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrtOptions options, Logger log) {
        return null;
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrtOptions options, Logger log) {
        return null;
    }

    @Override
    public PosPrinterApi createApi(ParallelPort port, PosPrtOptions options, Logger log) {
        return null;
    }

    @Override
    public Searchable createSearchable() {
        return null;
    }
}
