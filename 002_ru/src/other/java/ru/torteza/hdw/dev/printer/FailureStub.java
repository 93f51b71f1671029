/*
 * Do-nothing PosPrinterApi for use in place of a working printer. Open, close, init, reset, print,
 * scroll, cut and eject return without effect, and every sub-API getter returns null. The port is
 * reported as n/a, and the status is always a fixed PosPrinterState built from -7 and 0.
 */
package ru.torteza.hdw.dev.printer;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;

class FailureStub implements PosPrinterApi{
    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void init() {

    }

    @Override
    public void reset() {

    }

    /**
     * Callers must check for null before using any sub-API obtained from this stub.
     */
    @Override
    public BarcodeApi getBarcodeApi() {
        return null;
    }

    @Override
    public String getPortAsStr() {
        return "n/a";
    }

    @Override
    public void print(String text) {

    }

    @Override
    public void scroll(int scroll) {

    }

    @Override
    public void cut(int type) {

    }

    @Override
    public void eject(int steps) {

    }

    @Override
    public PosPrinterState getStatus() {
        // A new state object is built on each call, always with the same values.
        return new PosPrinterState(-7,0);
    }

    @Override
    public ImageApi getImageApi() {
        return null;
    }

    @Override
    public StatisticApi getStatisticApi() {
        return null;
    }

    @Override
    public LoadFontApi getLoadFontApi() {
        return null;
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }

    @Override
    public InfoApi getInfoApi() {
        return null;
    }
}
