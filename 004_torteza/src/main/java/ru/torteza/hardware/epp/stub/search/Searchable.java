/*
 * Serial search entry that never finds a device: _search always throws NotFoundException, so any
 * scanned port ends as not found. It accepts every port and offers one parameter set, 115200 baud,
 * eight data bits, one stop bit, no parity, at priority 0.
 */
package ru.torteza.hardware.epp.stub.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable {

    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        throw new NotFoundException("Stub is not detected on a port");
    }

    /**
     * Any priority other than 0 gets null, not an empty array.
     */
    public SerialParams[] getSearchParams(int priority) {
        if (priority == 0) return new SerialParams[]{new SerialParams(
                115200, DataBits.Eight, StopBits.One, Parity.None)
        };
        return null;
    }

    public int getSearchOrder() {
        return 50;
    }

    public boolean canSearch(SerialPort port) {
        return true;
    }

    public String identity(SerialPort port) {
        return null;
    }

}
