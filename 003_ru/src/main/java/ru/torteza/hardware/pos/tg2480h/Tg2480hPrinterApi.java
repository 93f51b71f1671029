/*
 * Drives the TG2480H through the inherited VKP80 printer code and adds three things, all written
 * to the inherited port: uploading a bitmap into a numbered bank, printing a stored image at a
 * given size, and sending raw logo data.
 */
package ru.torteza.hardware.pos.tg2480h;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.vkp80.Vkp80Printer;
import ru.torteza.hdw.dev.printer.pos.ImagePrinting;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.RawPrinterApi;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Reuses the inherited printer behaviour and adds bitmap and raw logo printing, all sent through
 * the inherited port.
 */
public final class Tg2480hPrinterApi extends Vkp80Printer implements RawPrinterApi {

    public Tg2480hPrinterApi(SerialPort port, PosPrintOptions options, Logger log) {
        super(port, options, "tg2480h", log);
    }

    public Tg2480hPrinterApi(UsbPort port, PosPrintOptions options, Logger log) {
        super(port, options, "tg2480h", log);
    }

    @Override
    public void printImage(File path) throws IOException, InterruptedException {
        log.info("Load image: " + path);
        // Only uploads the bitmap into bank 0; no print command follows, unlike
        // printImageWithSize.
        uploadImage(path, 0);
    }

    @Override
    public void printImageWithSize(File path, int size) throws IOException, InterruptedException {
        log.info("Print image: " + path);
        // Uploads into bank 1, then sends 1D 70 01 with size cast to a byte, so only the low eight
        // bits survive: a size of 300 is sent as 44.
        uploadImage(path, 1);
        //1D 70 01 <size>
        port.write(new byte[] {0x1D, 0x70, 0x01, (byte)size});
        // Blocks the caller for one second after the command; an interrupt here surfaces as
        // InterruptedException.
        Thread.sleep(1000);
    }

    @Override
    public RawPrinterApi getRawApi() {
        return this;
    }

    @Override
    public int getStatus() {
        // Always reports 1, without asking the device.
        return 1;
    }

    @Override
    public void writeRaw(String data) throws IOException {
        ImagePrinting.printLogoData(port, data);
    }
    
    private void uploadImage(File path, int bankNo) throws IOException, InterruptedException {
        ImagePrinting.printBmpBank(port, path, bankNo, log);
    }

    /**
     * Implementation of this is not designed
     */
    @Override
    public SecurityApi getSecurityApi() {
        return null;
    }
}
