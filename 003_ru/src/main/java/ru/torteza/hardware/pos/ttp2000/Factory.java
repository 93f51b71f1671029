/*
 * Registers the Zebra TTP 20x0 driver. It builds a Ttp2000PrinterApi for serial or USB ports,
 * reports a fixed description and descriptor, and supplies a searcher that probes ports to
 * recognise the model.
 */
package ru.torteza.hardware.pos.ttp2000;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "ttp2000", "Zebra TTP 20x0");
    /**
     * These are the same six descriptor values as in the tg2480h factory.
     */
    public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 50, 80, 80, 1, 2);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new Ttp2000PrinterApi(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Ttp2000PrinterApi(port, options, log);
    }

    @Override
    public PosPrinterDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        // A new searcher is built on every call; on a match it returns the description loaded
        // under the same "pos" and "ttp2000" pair as DESCRIPTION.
        return new Ttp2000Searcher();
    }
}
