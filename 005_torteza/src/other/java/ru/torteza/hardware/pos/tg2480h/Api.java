/*
 * Extends the vkp80 API for the tg2480h id, adding image upload and printing through ESC/POS
 * helpers and acting as its own barcode API, which prints QR codes. Both image hooks go through
 * one private loader that differs only in the mode value it passes. Security access is removed.
 */
package ru.torteza.hardware.pos.tg2480h;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.io.utils.BU;

public class Api extends ru.torteza.hardware.pos.vkp80.Api implements BarcodeApi {

    public Api(SerialPort port
        , PosPrtOptions prtOptions
        , Logger log
    ) {
        super(port, prtOptions, "tg2480h", log);
    }

    public Api(UsbPort port
        , PosPrtOptions prtOptions
        , Logger log
    ) {
        super(port, prtOptions, "tg2480h", log);
    }

    @Override
    public void _loadImage(File path) throws IOException, WrongImageException, InterruptedException {
        log.info("Load image: " + path);
        // Passes mode 0 to the loader here, while printing passes 1; the helper decides what each
        // mode does.
        loadImage(path, 0);
    }

    @Override
    public void _printImage(File path, int width) throws IOException, WrongImageException, InterruptedException {
        log.info("Print image: " + path);
        loadImage(path, 1);
        // Sent only after the load call returns; BU.c converts the width so it fits as the last
        // byte of the command.
        port.write(new byte[]{0x1D, 'p', 1, BU.c(width)});
        // Holds the calling thread for one second after the print command before returning.
        Thread.sleep(1000);
    }

    @Override
    public BarcodeApi getBarcodeApi() {
        return this;
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }

    @Override
    public int getSupportedTypes() {
        // Reports a single supported type; printBarocode always sends the message as a QR code.
        return 1;
    }

    @Override
    public void printBarocode(String msg) throws IOException {
        EscPosUtils.printQR(port, msg);
    }

    private void loadImage(File path, int nv) throws IOException, InterruptedException {
        EscPosUtils.loadBmpImage(port, path, nv, log);
    }

}
