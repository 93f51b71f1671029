/*
 * Implements the printer interface without touching hardware: every lifecycle and print method
 * returns at once, status is always a fixed zero state, and the info methods return constant
 * strings. Only getPortAsStr uses the port it was given, so a stub still reports which port it was
 * configured with. The barcode, image, statistic, font and security getters return null, so
 * callers must check before using them.
 */
package ru.torteza.hardware.pos.stub;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;
import ru.torteza.io.Port;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api implements PosPrinterApi, InfoApi {
    /**
     * Kept only so getPortAsStr can describe the port; the options and logger passed to the
     * constructors are ignored.
     */
    private final Port port;


    public Api(SerialPort port, PosPrtOptions options, Logger logger) {
        this.port = port;
    }

    public Api(UsbPort port, PosPrtOptions options, Logger logger) {
        this.port = port;
    }

    public Api(ParallelPort port, PosPrtOptions options, Logger logger) {
        this.port = port;
    }

    @Override
    public void open() throws IOException {
    }

    @Override
    public void close() {
    }

    @Override
    public void init() throws IOException {
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public BarcodeApi getBarcodeApi() {
        // Null rather than an empty implementation, so a caller that skips the null check gets a
        // NullPointerException.
        return null;
    }

    @Override
    public String getPortAsStr() {
        return port.asStr();
    }

    @Override
    public void print(String text) throws IOException {
    }

    @Override
    public void scroll(int scroll) throws IOException {
    }

    @Override
    public void cut(int mode) throws IOException {
    }

    @Override
    public void eject(int steps) throws IOException {
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        // Both state and flags are zero, the same values the ttp2000 extractor produces for a
        // printer reporting no error and no paper near end.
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
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public String getVendor() throws IOException {
        return "Soft-logic";
    }

    @Override
    public String getModel() throws IOException {
        return "STUB";
    }

    @Override
    public String getFirmware() throws IOException {
        return "1.0.0";
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }
}
