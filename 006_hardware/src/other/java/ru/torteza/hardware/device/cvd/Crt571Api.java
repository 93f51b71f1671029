/*
 * Probes a serial port for a Crt571 card dispenser through a Searchable built by CvdU from the
 * installed factories. When preferences is true, look takes its candidate settings from the
 * searcher's getSearchParams, applies each to the port and runs a search. The first search that
 * returns without NotFoundException ends the method. Exhausting the list, a missing searcher, or
 * preferences being false all end in NoSuchDeviceException.
 */
package ru.torteza.hardware.device.cvd;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Crt571Api implements SerialDeviceApi {
    private final SerialPort port;

    public Crt571Api(SerialPort port) {
        this.port = port;
    }

    /**
     * Two candidates, 8N1 at 9600 and at 115200 baud. look does not consult this array.
     */
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
        };
    }

    public void open() throws IOException {
    }

    public DeviceType look(boolean preferences) throws NoSuchDeviceException {
        if (preferences) {
            Searchable searchable = CvdU.createSearchable(getDeviceType().getName());
            if (searchable != null) {
                for (SerialParams serialParams : searchable.getSerialSearchable().getSearchParams(preferences ? 0 : 1)) {
                    // Parameters are set before each search, so when all of them fail the port is
                    // left holding the last set tried.
                    port.putParams(serialParams);
                    try {
                        searchable.getSerialSearchable().search(port);
                        return null;
                    } catch (NotFoundException e) {
                        // try the next parameters
                    }
                }
            } else {
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType() + "[Нет внешних библиотек]");
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    public DeviceType getDeviceType() {
        return DeviceType.Crt571;
    }

    public void close() {
    }
}
