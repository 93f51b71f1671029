/*
 * Probes a serial port for the cash dispenser type this class reports. Only in exclusive mode, it
 * fetches a searcher from the cash dispenser factory registered under "cdm" and the lowercased
 * device type name. It then tries the class's own serial settings on the port one by one. The
 * first set that identify accepts ends detection. Lookup failure and an unrecognised port each
 * raise NoSuchDeviceException, with different messages.
 */
package ru.torteza.hardware.device.dispenser2;

import java.io.IOException;
import java.util.Locale;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDeviceFactory;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Puloon4000Dispenser implements SerialDevice {
    /**
     * The port is fixed at construction and used both for probing and for naming the port in
     * errors.
     */
    private final SerialPort port;

    public Puloon4000Dispenser(SerialPort port) {
        this.port = port;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // This returns a single fixed set, 9600 baud, eight data bits, one stop bit and no parity.
        return new SerialParams[]{new SerialParams(9600,
                DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public final DeviceType detectType(boolean exclusive) throws NoSuchDeviceException {
        // When exclusive is false the lookup and probing are skipped entirely.
        if (exclusive) {
            Searchable searchable = null;
            // Lowercasing with Locale.ENGLISH keeps the lookup key independent of the platform's
            // default locale.
            CashDispenserDeviceFactory factory =
                    HardwareLookup.lookupCdd("cdm", DeviceType.Puloon4000.getName().toLowerCase(Locale.ENGLISH));
            // A null factory leaves searchable null, so the next check also covers the case where
            // no factory was found.
            searchable = (factory == null ? searchable : factory.createSearchable());
            if (searchable == null)
                throw new NoSuchDeviceException("Устройство на порте " +
                        this.port.getName() + " не является " + DeviceType.Puloon4000 +
                        "[Нет внешних библиотек]");
            SerialParams[] arr;
            int len = (arr = getSerialParams()).length;
            for (int i = 0; i < len; i++) {
                SerialParams param = arr[i];
                // The port is reconfigured for each candidate before identify runs, and identify
                // probes with these settings.
                this.port.putParams(param);
                try {
                    searchable.getSearcher().identify(this.port);
                    return null;
                } catch (NotFoundException ignored) {
                    // NotFoundException only means this set failed; the loop continues with the
                    // next one.
                    continue;
                }
            }
        }
        // This is reached when exclusive is false or when identify rejected every set.
        throw new NoSuchDeviceException("Устройство на порте " +
                this.port.getName() + " не является " + DeviceType.Puloon4000);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Puloon4000;
    }

    @Override
    public final void open() throws IOException {
    }

    @Override
    public final void close() {
    }
}
