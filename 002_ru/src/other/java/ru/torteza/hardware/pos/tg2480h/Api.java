/*
 * Extends the vkp80 printer API for the TG2480H with BMP image storage and QR barcode printing,
 * delegating both to EscPosUtils on the inherited port. Printing an image first stores it and then
 * sends a print command with a scale factor.
 */
package ru.torteza.hardware.pos.tg2480h;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Implementation of Printer API for TG2480H device
 */
public class Api extends ru.torteza.hardware.pos.vkp80.Api implements BarcodeApi {
    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        super(port, options, "tg2480h", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        super(port, options, "tg2480h", log);
    }

    /**
     * Loads into partition 0 only; _printImage uses partition 1, so a loaded image is never what
     * gets printed.
     */
    @Override
    public void _loadImage(File file) throws IOException, InterruptedException {
        log.info("Load image: " + file);
        loadImage(file, 0);
    }

    @Override
    public void _printImage(File file, int factor) throws IOException, InterruptedException {
        log.info("Print image: " + file);
        // Printing stores the image in partition 1, overwriting what was there before, and then
        // prints that partition.
        loadImage(file, 1);
        // The factor is narrowed to one byte with ByteUtils.toByte and sent as the last byte of
        // the four-byte print command.
        port.write((byte) 29, (byte) 112, (byte) 1, ByteUtils.toByte(factor));
        // Blocks the caller for one second after sending the command; an interrupt surfaces as
        // InterruptedException.
        Thread.sleep(1000);
    }

    @Override
    public BarcodeApi getBarcodeApi() {
        // Returns this, so barcode calls share this object's port and log.
        return this;
    }

    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }

    /**
     * Reports a supported-types value of 1; printBarcode ignores any type and always prints a QR
     * code.
     */
    @Override
    public int getSupportedTypes() {
        // QR codes only
        return 1;
    }

    @Override
    public void printBarcode(String data) throws IOException {
        EscPosUtils.printQR(port, data);
    }

    private void loadImage(File file, int partition) throws IOException, InterruptedException {
        EscPosUtils.loadBmpImage(port, file, partition, log);
    }

}
