/*
 * Plugs the Masung EP802-TU model into the POS printer factory framework. Both createApi overloads
 * build a fresh Masung802Printer over a serial or USB port. The two getters return shared static
 * constants that describe the device.
 */
package ru.torteza.hardware.pos.masung802;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PrinterApi;
import ru.torteza.hdw.dev.printer.pos.PrinterConfig;
import ru.torteza.hdw.dev.printer.pos.PrinterDescriptor;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription(
            "pos", "masung802", "Masung EP802-TU");
	/**
	 * The six arguments go to PrinterDescriptor unchanged, and every getDescriptor call returns
	 * this same instance.
	 */
	public static final PrinterDescriptor DESCRIPTOR = new PrinterDescriptor(3,50,80,80,0,1);

    @Override
    public PrinterApi createApi(SerialPort port, PrinterConfig ck, Logger logger) {
        return new Masung802Printer(port, ck, logger);
    }

    @Override
    public PrinterApi createApi(UsbPort port, PrinterConfig ck, Logger logger) {
        return new Masung802Printer(port, ck, logger);
    }


	@Override
	public PrinterDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public DeviceDescription getDeviceDescription() {
		return DESCRIPTION;
	}    
}
