/*
 * Emulates a healthy printer that does nothing. open, close, init, reset, print, scroll, cut and
 * eject are empty, and status always carries code 0. The object answers as its own info API with
 * fixed vendor, model and firmware strings. Every other sub-API getter returns null, so callers
 * must check for null before using barcode, image, statistic, font or security features.
 */
package ru.torteza.hardware.pos.stub;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;

class NormalApi implements PosPrinterApi, InfoApi {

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

    @Override
    public BarcodeApi getBarcodeApi() {
        return null;
    }

    /**
     * No real port is attached, so a fixed placeholder is reported.
     */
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

    /**
     * A new state object is built on every call, so each caller gets its own instance.
     */
    @Override
    public PosPrinterState getStatus() {
        return new PosPrinterState(0, 0);
    }

    @Override
    public InfoApi getInfoApi() {
        return this;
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
    public int getModelId() {
        return 0;
    }

    @Override
    public String getVendor() {
        return "Northwind";
    }

    @Override
    public String getModel() {
        return "STUB";
    }

    @Override
    public String getFirmware() {
        return "1.0.0";
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }

}
