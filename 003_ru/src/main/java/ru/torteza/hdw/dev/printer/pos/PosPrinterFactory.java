/*
 * Factory for one POS printer model. It reports the model's descriptor and builds a PosPrinterApi
 * over a serial, USB or parallel port, where the port's static type picks the overload. Creation
 * failures surface as CreatingException.
 */
package ru.torteza.hdw.dev.printer.pos;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public interface PosPrinterFactory extends DeviceFactory {
	
	PosPrinterDescriptor getDescriptor();
	
	PosPrinterApi createApi (SerialPort port, PosPrintOptions options, Logger logger) throws CreatingException;
	
	PosPrinterApi createApi (UsbPort port, PosPrintOptions options, Logger logger) throws CreatingException;
	
	PosPrinterApi createApi (ParallelPort port, PosPrintOptions options, Logger logger) throws CreatingException;
}
