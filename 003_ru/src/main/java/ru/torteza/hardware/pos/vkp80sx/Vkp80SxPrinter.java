/*
 * Extends the base printer under the vkp80sx id with a raw-data interface. It sends raw strings
 * and raster images through ImagePrinting, using the port and logger inherited as protected
 * fields. It opts out of the inherited handshake by returning null from getSecurityApi.
 */
package ru.torteza.hardware.pos.vkp80sx;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.vkp80.Vkp80Printer;
import ru.torteza.hdw.dev.printer.pos.ImagePrinting;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.RawPrinterApi;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class Vkp80SxPrinter extends Vkp80Printer implements RawPrinterApi {

    public Vkp80SxPrinter(SerialPort port, PosPrintOptions options, Logger log) {
        super(port, options, "vkp80sx", log);
    }

    public Vkp80SxPrinter(UsbPort port, PosPrintOptions options, Logger log) {
        super(port, options, "vkp80sx", log);
    }

    @Override
    public final SecurityApi getSecurityApi() {
        return null;
    }

    @Override
    public final int getStatus() {
        // This is a fixed value, returned without querying the device.
        return 1;
    }

    @Override
    public final RawPrinterApi getRawApi() {
        return this;
    }

    @Override
    public final void writeRaw(String data) throws IOException {
        // The string goes to ImagePrinting.printLogoData unchanged, along with the port field set
        // by the parent constructor.
        ImagePrinting.printLogoData(port, data);
    }

    @Override
    protected final void printImageWithSize(File path, int size)
            throws IOException, WrongImageException, InterruptedException {

        ImagePrinting.printRaster(port, path, log);
    }
}
