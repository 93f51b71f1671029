/*
 * Implements both the printer API and the printer-info API with methods that do nothing and fixed
 * answers. Commands return immediately, the optional sub-APIs (raw, image, statistics, font and
 * security) are null, and identity queries give constant strings. getPrinterInfoApi returns the
 * object itself, so callers read the vendor, model and firmware from the same instance that takes
 * the print commands.
 */
package ru.torteza.hardware.pos.stub;

import ru.torteza.hdw.dev.printer.pos.RawPrinterApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PrinterInfoApi;
import ru.torteza.hdw.dev.printer.pos.FontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.PrinterReader;

class NullPrinter implements PrinterInfoApi, PosPrinterApi {

    @Override
    public final void reset() {
        // NOP
    }

    @Override
    public final RawPrinterApi getRawApi() {
        // Callers must null-check each sub-API getter in this class, because none of them yields
        // an object.
        return null;
    }

    @Override
    public final String getPort() {
        // Returns a fixed text rather than null, so code that logs or displays the port name still
        // receives a string.
        return "n/a";
    }

    @Override
    public final void disconnect() {
        // NOP
    }

    @Override
    public final void open() {
        // NOP
    }

    @Override
    public final void printText(String text) {
        // NOP
    }

    @Override
    public final void scroll(int scroll) {
        // NOP
    }

    @Override
    public final void cut(int type) {
        // NOP
    }

    @Override
    public final void eject(int steps) {
        // NOP
    }

    @Override
    public final void initPrinter() {
        // NOP
    }

    /**
     * Left non-final, with getPrinterInfoApi, so MalfunctionPrinter can report a fault and hide printer
     * info.
     */
    @Override
    public PosStatus getStatusApi() {
        // Both status fields are zero, and this is the value that MalfunctionPrinter replaces.
        return new PosStatus(0, 0);
    }

    @Override
    public PrinterInfoApi getPrinterInfoApi() {
        return this;
    }

    @Override
    public final void setEncoding(String name) {
        // NOP
    }

    @Override
    public final ImageApi getImageApi() {
        return null;
    }

    @Override
    public final PrinterReader getStatisticApi() {
        return null;
    }

    @Override
    public final FontApi getFontApi() {
        return null;
    }

    @Override
    public final int getDeviceId() {
        return 0;
    }

    @Override
    public final String getVendor() {
        return "Acme Systems";
    }

    @Override
    public final String getModel() {
        return "STUB";
    }

    @Override
    public final String getFirmware() {
        return "1.0.0";
    }

    @Override
    public final SecurityApi getSecurityApi() {
        return null;
    }
}
