/*
 * Reuses Vkp80Printer for all port handling and printing by passing the id "tg2480" to its
 * constructors. It then overrides the statistics and security getters to return null, and both
 * image methods to return without sending anything.
 */
package ru.torteza.hardware.pos.tg2480;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.vkp80.Vkp80Printer;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.PrinterReader;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Драйвер TG2480 на основе драйвера VKP-80, без поддержки изображений, статистики и защиты
 */
public final class Tg2480Printer extends Vkp80Printer {

    public Tg2480Printer(SerialPort port, PosPrintOptions options, Logger log) {
        super(port, options, "tg2480", log);
    }

    public Tg2480Printer(UsbPort port, PosPrintOptions options, Logger log) {
        super(port, options, "tg2480", log);
    }

    @Override
    public final PrinterReader getStatisticApi() {
        return null;
    }


    @Override
    public final void printImage(File path) throws IOException, WrongImageException {
        // Not supported
    }

    /**
     * This method is overridden as well as printImage, so no image bytes reach the port through
     * either entry point.
     */
    @Override
    public final void printImageWithSize(File path, int size) throws IOException, WrongImageException {
        // Not supported
    }

    @Override
    public final SecurityApi getSecurityApi() {
        return null;
    }

}
