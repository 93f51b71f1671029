/*
 * Probes a serial port for a GSM modem: _search opens it, resets it through a fixed command
 * sequence and reads the vendor, and some vendors are confirmed further by running the operator's
 * USSD request. Success returns null, any IOException or ModemException becomes NotFoundException,
 * and the finally block closes the port on both paths. getSearchParams offers 115200 baud at
 * priority 0 and 57600 at priority 1, both with eight data bits, one stop bit and no parity.
 */
package ru.torteza.hardware.mod.gsm.search;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.mod.gsm.driver.GenericModemApi;
import ru.torteza.hardware.mod.gsm.driver.ModemHelper;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable {

	protected DeviceDescription _search(SerialPort port) throws NotFoundException {
		GenericModemApi api = new GenericModemApi(port, log);
		api.setTimeout(100);
		try {
			log.info("Reset modem");
			api.open();
			api.setTextMode();
			api.configure();
			api.cancel();
			api.reset();
			log.info("Done, get vendor");
			String vendor = api.getVendor();
			log.info("Vendor: " + vendor);
			// Vendors flagged by ModemHelper need more than a vendor reply; if no USSD request
			// exists for the operator, the port is accepted without it.
			if (ModemHelper.isUssdRequeryForSearch(vendor)) {
				log.info("Vendor is require additional ussd check");
				int operator = api.getOperatorId();
				String ussd = ModemHelper.getUssdRequest(operator, null);
				if (ussd != null) {
					// If ussd present then check by execute it
					log.info("Check by executing ussd request");
					api.executeUssd(ussd, ModemHelper.isPDURequire(vendor), 5000);
					log.info("Modem port confirmed");
				}
			}
			return null;
		} catch (IOException | ModemException ex) {
			throw new NotFoundException("Not found", ex);
		} finally {
			log.info("Close port");
			api.close();
			log.info("Port closed");
		}
	}

	@Override
	public SerialParams[] getSearchParams(int priority) {
		if (priority == 0) {
			return new SerialParams[]{new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
		} else if (priority == 1) {
			return new SerialParams[]{new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None)};
		} else {
			return NO_SERIAL_PARAMS;
		}
	}

	@Override
	public int getSearchOrder() {
		return 60;
	}

	@Override
	public boolean canSearch(SerialPort port) {
		return canSearch(port, 3);
	}

	@Override
	public String identity(SerialPort port) {
		return "n/a";
	}
}
