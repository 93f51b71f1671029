/*
 * Probes a serial port for a validator by opening it, resetting the device and requesting status;
 * any exception along that path is turned into NotFoundException. Only priority 0 offers port
 * settings, 9600 baud with eight data bits, one stop bit and even parity, and every other priority
 * gets none.
 */
package ru.torteza.hardware.bvr.gpt22.search;

import ru.torteza.hardware.bvr.gpt22.Api;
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
        Api api = new Api(port, log);
        api.getConnector().setParams(1, 100);
        try {
            api.open();
            api.reset();
            api.requestStatus();
            return null;
        } catch (Exception ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // The port is closed on every outcome, including a successful probe.
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        switch (priority) {
            case 0:
                return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)};
        }
        return NO_SERIAL_PARAMS;
    }

    public int getSearchOrder() {
        return 0x31;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        return canSearch(port, 1);
    }

    public String identity(SerialPort port) {
        return "n/a";
    }
}
