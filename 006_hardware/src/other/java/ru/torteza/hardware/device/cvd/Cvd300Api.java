/*
 * Probes a serial port for a Cvd300 card dispenser through a Searchable that CvdU builds from the
 * installed card dispenser factories. look does the work only when preferences is true: it sets
 * this class's own parameters on the port and runs the searcher's serial search, finishing on the
 * first search that does not throw NotFoundException. Every other path throws
 * NoSuchDeviceException naming the port and the type.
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

public class Cvd300Api implements SerialDeviceApi {
    private final SerialPort port;

    public Cvd300Api(SerialPort port) {
        this.port = port;
    }

    /**
     * A single candidate, 9600 baud 8E1, which is the only setting look tries.
     */
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)
        };
    }

    public void open() throws IOException {
    }

    public DeviceType look(boolean preferences) throws NoSuchDeviceException {
        if (preferences) {
            Searchable searchable = CvdU.createSearchable(getDeviceType().getName());
            if (searchable != null) {
                for (SerialParams serialParams : getAvailableParameters()) {
                    port.putParams(serialParams);
                    try {
                        searchable.getSerialSearchable().search(port);
                        return null;
                    } catch (NotFoundException e) {
                        // try the next parameters
                    }
                }
            } else {
                // The suffix marks that no searcher could be created, as opposed to a device that
                // did not answer.
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType() + "[Нет внешних библиотек]");
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    public DeviceType getDeviceType() {
        return DeviceType.Cvd300;
    }

    public void close() {
    }
}
