/*
 * Serial-port probe for the Crt571 dispenser, with empty open and close and a fixed reported type.
 * getSerialParams lists 9600 and 115200 baud, but detectType instead takes the sets to try from
 * the searcher obtained through FactoryLookup. It applies each set to the port and stops at the
 * first one that identify accepts without NotFoundException. If none is accepted, or title is
 * false, detectType throws NoSuchDeviceException.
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

public final class Crt571Device implements SerialDevice {
    private final SerialPort port;

    public Crt571Device(SerialPort port) {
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
        // Two candidate settings, both 8 data bits, 1 stop bit, no parity: 9600 and 115200 baud.
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public final DeviceType detectType(final boolean title) throws NoSuchDeviceException {
        if (title) {
            Searchable searchable = FactoryLookup.findSearchable(DeviceType.Crt571.getName());
            // When no factory is found for the type name, the message carries the
            // external-libraries note.
            if (searchable == null)
                throw new NoSuchDeviceException(
                        new StringBuilder("Устройство на порте ").
                        append(port.getName()).
                        append(" не является ").
                        append(DeviceType.Crt571).
                        append("[Нет внешних библиотек]").toString());

            // the port parameters to try are taken from the searcher
            for (SerialParams params : searchable.getSearcher().getParams(title ? 0 : 1)) {
                // Each set is put on the port before identify. A NotFoundException moves on to the
                // next set, leaving the last one applied if all fail.
                port.putParams(params);
                try {
                    searchable.getSearcher().identify(port);
                    return null;
                } catch (NotFoundException ignore) {
                }
            }
        }

        throw new NoSuchDeviceException(
                new StringBuilder("Устройство на порте ").
                        append(port.getName()).
                        append(" не является ").
                        append(DeviceType.Crt571).toString());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Crt571;
    }     

}
