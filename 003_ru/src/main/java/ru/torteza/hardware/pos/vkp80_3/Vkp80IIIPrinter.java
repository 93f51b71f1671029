/*
 * Reuses every inherited reader and the bitmap command under the id vkp80_3, but returns null from
 * getSecurityApi, so that call never starts the inherited handshake.
 */
package ru.torteza.hardware.pos.vkp80_3;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.vkp80.Vkp80Printer;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class Vkp80IIIPrinter extends Vkp80Printer {

    public Vkp80IIIPrinter(SerialPort port, PosPrintOptions options, Logger log) {
        super(port, options, "vkp80_3", log);
    }

    public Vkp80IIIPrinter(UsbPort port, PosPrintOptions options, Logger log) {
        super(port, options, "vkp80_3", log);
    }

    @Override
    public final SecurityApi getSecurityApi() {
        return null;
    }
}
