package ru.torteza.hdw.dev.printer.pos;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Фабрика ESC\POS принтеров. Конструирует экземпляр ESC\POS принтер на основе дескриптора класс.
 * Позволяет создавать экземпляр PosPrinterApi и Searchable для необходимого интерфейса.
 */
public interface PosPrinterFactory extends DeviceFactory {

    /**
     * Describes the ports, width limits and fonts of the printers this factory builds.
     */
    PosPrinterDescriptor getDescriptor();

    /**
     * There is one overload per port kind. The shown base factory returns null for every kind it
     * does not override.
     */
    PosPrinterApi createApi(SerialPort port, PosPrtOptions options, Logger log) throws CreatingException;

    PosPrinterApi createApi(UsbPort port, PosPrtOptions options, Logger log) throws CreatingException;

    PosPrinterApi createApi(ParallelPort port, PosPrtOptions options, Logger log) throws CreatingException;
}
