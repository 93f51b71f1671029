/*
 * Registers the Custom VKP80-III model and builds the vkp80_3 Api, with the inherited VKP80
 * feature set, for a serial or a USB port.
 */
package ru.torteza.hardware.pos.vkp80_3;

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
	 * The id "vkp80_3" matches the printer id that this package's Api passes up.
	 */
	public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos","vkp80_3","Custom VKP80-III");
	/**
	 * It has the same values as the VKP80 descriptor but lacks the two font descriptors.
	 */
	public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 70, 80, 80, 1, 0);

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
