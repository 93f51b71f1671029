/*
 * Lets the device search accept the stub only on the port named COM1 or /dev/ttyS0. It offers one
 * port setting, 9600 baud with eight data bits, one stop bit and no parity, on the first attempt
 * and none on later ones.
 */
package ru.torteza.hardware.cdm.cdmstub.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable {

	@Override
	protected DeviceDescription _search(SerialPort serialPort)
			throws NotFoundException {

		// Any other port name ends the search with NotFoundException. On a matching port, null is
		// returned and no data is exchanged.
		if (!"COM1".equals(serialPort.getName()) && !"/dev/ttyS0".equals(serialPort.getName())) {
			throw new NotFoundException("Stub detected only on COM1 or /dev/ttyS0");
		}
		return null;
	}// _search

	@Override
	public int getSearchOrder() {
		return 100;
	}

	@Override
	public String identity(SerialPort serPort) {
		return "n/a";
	}

	@Override
	public SerialParams[] getSearchParams(int attempt) {
		// Only attempt 0 gets a parameter set; every later attempt gets NO_SERIAL_PARAMS.
		if (attempt == 0) {
			return new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) };
		} else
			return NO_SERIAL_PARAMS;
	}
}
