/*
 * Represents a serial card reader that is recognised through a searcher found by a hardware
 * lookup. detectType probes the port only when exclusive is true. It looks up the card-reader
 * searchable by this class's device type name and tries each parameter set the searcher returns.
 * It reports its own type on the first set that identify accepts; any other outcome ends in
 * NoSuchDeviceException.
 */
package ru.torteza.hardware.device.cardreader;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class SankyoCardReader implements SerialDevice {
    private final SerialPort port;

    public SankyoCardReader(SerialPort port) {
        this.port = port;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // There is one fixed set: 115200 baud, eight data bits, one stop bit and even parity.
        return new SerialParams[]{new SerialParams(115200,
                DataBits.Eight, StopBits.One, Parity.Even)};
    }

    @Override
    public final DeviceType detectType(boolean exclusive) throws NoSuchDeviceException {
        // When exclusive is false nothing is probed, and control goes straight to the final
        // exception.
        if (exclusive) {
            Searchable searchable = HardwareLookup.lookupCrd(
                    DeviceType.Sankyo.getName()).createSearchable();
            // A null searchable is reported with the no-external-libraries suffix so it can be
            // told apart from a plain failed identification.
            if (searchable == null)
                throw new NoSuchDeviceException("Устройство на порте " +
                        this.port.getName() + " не является " + DeviceType.Sankyo +
                        "[Нет внешних библиотек]");
            SerialParams[] arr;
            // The candidates come from the searcher's getParams(0) rather than from
            // getSerialParams.
            int len = (arr = searchable.getSearcher().getParams(0)).length;
            for (int i = 0; i < len; i++) {
                SerialParams param = arr[i];
                // The port must be switched to the candidate settings before identify talks to it.
                // A NotFoundException then moves on to the next set.
                this.port.putParams(param);
                try {
                    searchable.getSearcher().identify(this.port);
                    return DeviceType.Sankyo;
                } catch (NotFoundException ignored) {
                    continue;
                }
            }
        }
        // This is reached when exclusive is false or when no parameter set was accepted.
        throw new NoSuchDeviceException("Устройство на порте " +
                this.port.getName() + " не является " + DeviceType.Sankyo);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Sankyo;
    }

    @Override
    public final void open() throws IOException {
    }

    @Override
    public final void close() {
    }
}
