/*
 * Probes a serial port for a Sankyo card device by handing the work to a Searchable that
 * HardwareLookup supplies for the device type's name. Only look does any work. With preferences
 * set, it applies each parameter set the searcher offers to the port, asks the searcher to detect
 * the device, and returns the type on the first success. Otherwise, or when every set fails, it
 * throws NoSuchDeviceException.
 */
package ru.torteza.hardware.device.crd;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Sankyo3k5Api implements SerialDeviceApi {
    private final SerialPort port;

    public Sankyo3k5Api(SerialPort port) {
        this.port = port;
    }

    /**
     * A single fixed setting, 115200 baud 8E1. look does not read this list; it takes its
     * candidates from the searcher instead.
     */
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even)
        };
    }

    public void open() throws IOException {
    }

    public DeviceType look(boolean preferences) throws NoSuchDeviceException {
        if (preferences) {
            // The lookup key is the name of DeviceType.Sankyo, so which searcher is found depends
            // on how that enum value names itself.
            Searchable searchable = HardwareLookup.lookupCrd(getDeviceType().getName()).createSearchable();
            if (searchable != null) {
                for (SerialParams serialParams : searchable.getSerialSearchable().getSearchParams(0)) {
                    port.putParams(serialParams);
                    try {
                        searchable.getSerialSearchable().search(port);
                        return getDeviceType();
                    } catch (NotFoundException e) {
                        // try the next parameters
                    }
                }
            } else {
                // The bracketed suffix tells a missing searcher apart from a device that simply
                // did not answer.
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType() + "[Нет внешних библиотек]");
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    public DeviceType getDeviceType() {
        return DeviceType.Sankyo;
    }

    public void close() {
    }
}
