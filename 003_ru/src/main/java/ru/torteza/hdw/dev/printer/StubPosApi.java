/*
 * A PosPrinterApi whose output and control methods do nothing. Every sub-API getter returns null,
 * the port is "n/a", and the status is fixed. PrinterFactory places it under its stub printer, so
 * print jobs complete without any device.
 */
package ru.torteza.hdw.dev.printer;

import ru.torteza.hdw.dev.printer.pos.FontApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.PrinterInfoApi;
import ru.torteza.hdw.dev.printer.pos.PrinterReader;
import ru.torteza.hdw.dev.printer.pos.RawPrinterApi;
import ru.torteza.hdw.dev.printer.pos.Task2;

/**
 * Заглушка POS-принтера, которая ничего не печатает
 */
final class StubPosApi implements PosPrinterApi {
    @Override
    public final void printText(String text) {
    }

    @Override
    public final void scroll(int scroll) {
    }

    @Override
    public final void open() {
    }

    @Override
    public final void cut(int type) {
    }

    @Override
    public final void disconnect() {
    }

    @Override
    public final void eject(int steps) {
    }

    @Override
    public final void initPrinter() {
    }

    @Override
    public final void setEncoding(String name) {
    }

    @Override
    public final void reset() {
    }

    /**
     * This getter and the other sub-API getters below return null, except getStatusApi, so code
     * using this API must allow for a missing sub-API.
     */
    @Override
    public final PrinterInfoApi getPrinterInfoApi() {
        return null;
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
    public final String getPort() {
        return "n/a";
    }

    @Override
    public final PosStatus getStatusApi() {
        // Returns a new PosStatus with the fixed values -7 and 0 on every call.
        return new PosStatus(-7, 0);
    }

    @Override
    public final Task2 getSecurityApi() {
        return null;
    }

    @Override
    public final FontApi getFontApi() {
        return null;
    }

    @Override
    public final RawPrinterApi getRawApi() {
        return null;
    }
}
