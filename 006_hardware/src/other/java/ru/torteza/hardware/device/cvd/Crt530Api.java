/*
 * Checks whether a Crt530 card dispenser sits on a serial port, using a Searchable that CvdU
 * builds from the installed card dispenser factories. When preferences is true, look sets each of
 * this class's own parameter sets on the port in turn and returns the device type at the first
 * successful search. When preferences is false, the searchable is null, or nothing answers, it
 * throws NoSuchDeviceException.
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

public class Crt530Api implements SerialDeviceApi {
    private final SerialPort port;

    public Crt530Api(SerialPort port) {
        this.port = port;
    }

    /**
     * One candidate, 9600 baud 8N1. look iterates this array directly, so adding entries here
     * widens the probe.
     */
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        };
    }

    public void open() throws IOException {
    }

    public DeviceType look(boolean preferences) throws NoSuchDeviceException {
        if (preferences) {
            // A null here covers three cases: a null name, no matching factory, or a
            // CreatingException swallowed inside CvdU.
            Searchable searchable = CvdU.createSearchable(getDeviceType().getName());
            if (searchable != null) {
                for (SerialParams serialParams : getAvailableParameters()) {
                    port.putParams(serialParams);
                    try {
                        searchable.getSerialSearchable().search(port);
                        // A normal return, here the device type, means the device answered; absence
                        // is signalled only by the exception.
                        return getDeviceType();
                    } catch (NotFoundException e) {
                        // try the next parameters
                    }
                }
            } else {
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType() + "[Нет внешних библиотек]");
            }
        }
        // Reached both when preferences is false, where no probing happens, and when every
        // parameter set raised NotFoundException.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    public DeviceType getDeviceType() {
        return DeviceType.Crt530;
    }

    public void close() {
    }
}
