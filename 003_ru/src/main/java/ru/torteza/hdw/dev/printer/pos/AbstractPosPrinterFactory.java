/*
 * Base class for POS printer factories that gives every createApi overload and createSearchable a
 * default that returns null, so a subclass overrides only the port kinds it supports.
 * getDescriptor is not implemented here and must come from the subclass.
 */
package ru.torteza.hdw.dev.printer.pos;

import org.slf4j.Logger;

import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public abstract class AbstractPosPrinterFactory implements PosPrinterFactory {

	@Override
	public PosPrinterApi createApi(SerialPort port, PosPrintOptions options,
			Logger logger) {

		return null;
	}

	@Override
	public PosPrinterApi createApi(UsbPort port, PosPrintOptions options,
			Logger logger) {
		return null;
	}

	@Override
	public PosPrinterApi createApi(ParallelPort port, PosPrintOptions options,
			Logger logger) {
		
		return null;
	}

	@Override
	public Searchable createSearchable() {
		
		return null;
	}

}
