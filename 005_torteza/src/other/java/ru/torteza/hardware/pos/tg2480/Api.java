/*
 * Reuses the vkp80 printer API with the printer id fixed to tg2480, removes statistic and security
 * access, and turns image loading and printing into no-ops. Everything else, including text
 * printing and status, follows the vkp80 code.
 */
package ru.torteza.hardware.pos.tg2480;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends ru.torteza.hardware.pos.vkp80.Api {

    public Api(SerialPort port, PosPrtOptions prtOptions, Logger log) {
        super(port, prtOptions, "tg2480", log);
    }

    public Api(UsbPort port, PosPrtOptions prtOptions, Logger log) {
        super(port, prtOptions, "tg2480", log);
    }

    @Override
    public StatisticApi getStatisticApi() {
        return null;
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }

    /**
     * Both image hooks return without reading the file, writing to the port or throwing.
     */
    @Override
    public void _loadImage(File image) throws IOException, WrongImageException {

    }

    @Override
    public void _printImage(File image, int imageMode) throws IOException, WrongImageException {

    }
}
