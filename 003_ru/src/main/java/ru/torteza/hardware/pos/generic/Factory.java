/*
 * Registers the generic POS printer profile and builds a GenericApi for serial or USB ports.
 * Unlike the model factories shown, it also supplies a PosPrinterSearch that can identify specific
 * models.
 */
package ru.torteza.hardware.pos.generic;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "generic", "GENERIC");
    /**
     * Same values as the cbm1000 descriptor.
     */
    public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 50, 80, 80, 1, 0);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new GenericApi(port, options, log);
    }
    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new GenericApi(port, options, log);
    }

    @Override
    public PosPrinterDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    /**
     * Returns a new PosPrinterSearch on each call; its detection can report any of the model ids
     * it knows, not only "generic".
     */
    @Override
    public Searchable createSearchable() {
        return new PosPrinterSearch();
    }
}
