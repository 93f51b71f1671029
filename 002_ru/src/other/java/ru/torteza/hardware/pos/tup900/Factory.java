/*
 * Registers the tup900 model with the POS printer factory framework. It returns a fixed device
 * description and printer descriptor, and it builds an Api for either a serial or a USB port, each
 * under the "tup900" id.
 */
package ru.torteza.hardware.pos.tup900;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {
	
	/**
	 * The id "tup900" matches the printer id that Api passes to BaseApi.
	 */
	public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos","tup900","STAR TUP900");
	/**
	 * One shared instance is returned by every getDescriptor call, and unlike the VKP80
	 * descriptors it carries no font descriptors.
	 */
	public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 70, 80, 80, 0, 3);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrtOptions options, Logger log) {
        return new Api(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrtOptions options, Logger log) {
        return new Api(port, options, log);
    }
	@Override
	public PosPrinterDescriptor getDescriptor() {
		return DESCRIPTOR;
	}
	
	@Override
	public DeviceDescription getDeviceDescription() {
		return DESCRIPTION;
	}
}
