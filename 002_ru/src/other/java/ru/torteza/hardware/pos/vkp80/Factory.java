/*
 * Registers the Custom VKP80/VKP80-II model with a fixed device description and descriptor, and
 * builds a vkp80 Api for a serial or a USB port.
 */
package ru.torteza.hardware.pos.vkp80;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.fonts.FontDescriptor;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {
	
	/**
	 * The id "vkp80" matches the printer id that Api passes to BaseApi.
	 */
	public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos","vkp80","Custom VKP80/VKP80-II");
	/**
	 * It has the same leading values as the VKP80-III descriptor plus two font descriptors, and
	 * the VKP80 SX factory uses identical values.
	 */
	public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 70, 80, 80, 1, 0,new FontDescriptor(12, 24),new FontDescriptor(10, 24));

    /**
     * Both overloads go to the Api constructor of the matching port type, which fixes the "vkp80"
     * id.
     */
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
