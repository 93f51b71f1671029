/*
 * Probes a serial or USB port for a TTP2000 printer. Each entry point opens the port, prepares it,
 * and passes it to one shared helper that queries firmware, serial number and device ID through
 * ZebraApi; the port is closed afterwards in every case. Only a device ID that reports TTP2000
 * yields a ("pos", "ttp2000") descriptor, and any IO failure or other ID ends as
 * NotFoundException. Serial baud rates to try are grouped by priority, and the object serves as
 * its own USB searcher.
 */
package ru.torteza.hardware.pos.ttp2000.search;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.pos.ttp2000.ZebraApi;
import ru.torteza.hardware.pos.ttp2000.ZebraDeviceId;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.UsbSearchable;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

/**
 * Поисковый метод устройства TTP2000
 */
public class Searchable extends BaseSearchable implements UsbSearchable {
	
	@Override
	protected DeviceDescription _search(SerialPort port) throws NotFoundException {
		try{
			port.open();
			// Both directions are flushed so stale bytes left on the line are not read back as
			// replies to the identification queries.
			port.flush(Flush.RxTx);
			return getDescription(port);
		} catch(IOException ex){
			// IO errors are wrapped so the caller only has to handle NotFoundException whatever
			// went wrong on the wire.
			throw new NotFoundException("Not found", ex);
		} finally {
			// Closing in finally releases the port after a success, a not-found result or an
			// exception.
			port.close();
		}
	}

	public DeviceDescription search(UsbPort port) throws NotFoundException {
		try{
			port.open();
			port.setTimeout(20);
			return getDescription(port);
		} catch(IOException ex){
			throw new NotFoundException("Not found", ex);
		} finally {
			port.close();
		}
	}
	
	/**
	 * Shared by the serial and USB paths through the common BidirectionPort type. Firmware and
	 * serial number are only logged, so a failure on either query aborts the probe before the
	 * device ID is checked.
	 */
	private DeviceDescription getDescription(BidirectionPort port) throws IOException, NotFoundException{
		ZebraApi api = new ZebraApi(port);
		log.info("Firmware: "+api.getFirmware());
		log.info("Serial: "+api.getSerialNumber());
		ZebraDeviceId di = api.getDeviceId();
		log.info("Device ID: "+di);
		if (di.isTTP2000())
			return createDescriptor("pos", "ttp2000");
		else
			throw new NotFoundException("Not found: "+di);
	}

	public SerialParams[] getSearchParams(int priority) {
		// Priority 0 tries only 9600 baud, 1 tries 19200, and 2 tries 38400, 57600 and 115200, all
		// 8N1; any other priority gets NO_SERIAL_PARAMS.
		if (priority == 0)
			return new SerialParams[] {
			new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
		};
		else if (priority == 1)
			return new SerialParams[] {
			new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
		};
		else if (priority == 2)
			return new SerialParams[] {
			new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
		};
		return NO_SERIAL_PARAMS;
	}

	public int getSearchOrder() {
		return 80;
	}

	public boolean canSearch(SerialPort port) {
		return canSearch(port, 1);
	}

	public String identity(SerialPort port) {
		return "n/a";
	}

	public UsbSearchable getUsbSearchable() {
		return this;
	}

	public String identity(UsbPort port) {
		return "n/a";
	}
}
