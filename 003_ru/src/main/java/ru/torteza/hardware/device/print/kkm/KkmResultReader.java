/*
 * Source of a ReportResult read from the device, given a timeout argument.
 */
package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;

public interface KkmResultReader {

	public ReportResult readResult(int timeout) throws IOException;

}
