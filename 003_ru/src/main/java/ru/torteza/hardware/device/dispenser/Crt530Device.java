/*
 * Serial-port probe for the Crt530 dispenser: it keeps the port it is given, has empty open and
 * close, and reports a fixed type. detectType works only when title is true. It gets a Searchable
 * from FactoryLookup, then for each parameter set applies it to the port and asks the searcher to
 * identify the device. The first set that identifies returns Crt530. If all fail, or title is
 * false, NoSuchDeviceException is thrown.
 */
package ru.torteza.hardware.device.dispenser;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Crt530Device implements SerialDevice {
    private final SerialPort port;

    public Crt530Device(SerialPort port) {
        this.port = port;
    }

    @Override
    public final void open() throws IOException {
    }

    @Override
    public final void close() {
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // One fixed setting: 9600 baud, 8 data bits, 1 stop bit, no parity.
        return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public final DeviceType detectType(final boolean title) throws NoSuchDeviceException {
        if (title) {
            Searchable searchable = FactoryLookup.findSearchable(DeviceType.Crt530.getName());
            // A null Searchable means FactoryLookup found no matching factory or could not create
            // one. That case is reported with the external-libraries note.
            if (searchable == null)
                throw new NoSuchDeviceException(
                        new StringBuilder("Устройство на порте ").
                                append(port.getName()).
                                append(" не является ").
                                append(DeviceType.Crt530).
                                append("[Нет внешних библиотек]").toString());

            for (SerialParams params : getSerialParams()) {
                // Params are applied before each identify, so the port keeps the last tried set
                // when detection fails.
                port.putParams(params);
                try {
                    searchable.getSearcher().identify(port);
                    // A search that completes without NotFoundException ends detection with the
                    // Crt530 type.
                    return DeviceType.Crt530;
                } catch (NotFoundException ignore) {
                }
            }
        }

        throw new NoSuchDeviceException(
                new StringBuilder("Устройство на порте ").
                        append(port.getName()).
                        append(" не является ").
                        append(DeviceType.Crt530).toString());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Crt530;
    }


}
