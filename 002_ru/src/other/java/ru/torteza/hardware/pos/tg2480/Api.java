/*
 * Adapts the vkp80 printer API to the TG2480 by passing the type key "tg2480" to the inherited
 * constructors. This device gets no statistics or security sub-API, and the image load and print
 * hooks send nothing to the port.
 */
package ru.torteza.hardware.pos.tg2480;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Implementation of Printer APi for TG2480 device
 */
public class Api extends ru.torteza.hardware.pos.vkp80.Api {

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        super(port, options, "tg2480", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        super(port, options, "tg2480", log);
    }

    /**
     * Returns null, so callers must null-check before using statistics.
     */
    @Override
    public StatisticApi getStatisticApi() {
        return null;
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }

    /**
     * Image loading is a no-op that returns normally, so callers see success although nothing
     * reaches the printer.
     */
    @Override
    public void _loadImage(File file) throws IOException, WrongImageException {
        // Do nothing
    }

    /**
     * Like _loadImage, this ignores both the file and the factor.
     */
    @Override
    public void _printImage(File file, int factor) throws IOException, WrongImageException {
        // Do nothing
    }
}
