/*
 * Probes a serial port for the device by opening an Api on it, requesting its name, and closing it
 * again; any IOException becomes a NotFoundException. The port is offered to this search only at
 * priority 0, with one fixed set of serial settings.
 */
package ru.torteza.hardware.ioc.cio20.search;

import java.io.IOException;

import ru.torteza.hardware.ioc.cio20.api.Api;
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
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        Api api = new Api(port, log);

        // A single attempt and a timeout of 200 keep each probe short.
        api.setAttempts(1);
        api.setTimeout(200);

        try {
            api.open();
            // The name reply itself is discarded, and success returns null.
            api.getName();
            return null;
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // Closing in finally releases the port whether the probe succeeded or threw.
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
    	// Priority 0 gives 19200 baud, eight data bits, one stop bit and no parity, and every
    	// other priority gives no parameters.
    	if (priority == 0){
    		return new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                };
    	} else {
    		return NO_SERIAL_PARAMS;
    	}    	
    }

    @Override
    public int getSearchOrder() {
        return 49;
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
