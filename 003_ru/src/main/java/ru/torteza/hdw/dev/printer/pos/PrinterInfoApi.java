/*
 * Identity queries answered by the printer, which PosPrinter logs and folds into DeviceInfo.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.io.IOException;

public interface PrinterInfoApi {

	int getDeviceId() throws IOException;

	String getVendor() throws IOException;

	String getModel() throws IOException;

	String getFirmware() throws IOException;
}
