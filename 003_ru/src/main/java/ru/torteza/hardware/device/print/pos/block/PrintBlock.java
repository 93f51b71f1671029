/*
 * One piece of a parsed template that sends itself to a PrinterApi.
 */
package ru.torteza.hardware.device.print.pos.block;

import java.io.IOException;

import ru.torteza.hardware.device.print.connection.PrinterApi;

public interface PrintBlock {

	public void print(PrinterApi printer) throws IOException;
	
}
