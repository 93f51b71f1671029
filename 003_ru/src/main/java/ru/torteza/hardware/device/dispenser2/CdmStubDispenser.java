/*
 * Detects a dispenser stub on a serial port by handing the port to a searcher obtained from the
 * cash dispenser factory lookup. The factory is looked up under the category "cdm" and the device
 * type name lowercased with the English locale, so the key does not depend on the default locale.
 * detectType probes only in exclusive mode, trying the class's own serial parameter sets in order.
 * getType always reports the stub type.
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

/**
 * Определение заглушки диспенсера (CdmStub) на последовательном порту.
 */
public final class CdmStubDispenser implements SerialDevice {
    /**
     * This is the port this instance probes, fixed at construction. detectType changes its
     * parameters, and the error messages use its name.
     */
    private final SerialPort port;

    public CdmStubDispenser(SerialPort port) {
        this.port = port;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // Only one set is returned: 9600 baud, eight data bits, one stop bit and no parity.
        // detectType tries exactly this set.
        return new SerialParams[] {
                new SerialParams(9600,
                        DataBits.Eight,
                        StopBits.One,
                        Parity.None)};
    }

    @Override
    public final DeviceType detectType(boolean exclusive) throws NoSuchDeviceException {
        if (exclusive)
            do {
                CashDispenserDeviceFactory factory =
                        HardwareLookup.lookupCdd("cdm", DeviceType.CdmStub.getName().toLowerCase(Locale.ENGLISH));
                // A missing factory and a factory that yields no searchable both end up as a null
                // searchable and are handled by the same check.
                Searchable searchable =
                        factory == null ? null : factory.createSearchable();
                if (searchable == null)
                    throw new NoSuchDeviceException(
                            "Устройство на порте "
                                    + this.port.getName()
                                    + " не является "
                                    + DeviceType.CdmStub
                                    + "[Нет внешних библиотек]");

                // getSerialParams builds a new array on every call, so this loop sees exactly the
                // one set listed above.
                for (SerialParams serialParams : getSerialParams()) {

                    this.port.putParams(serialParams);

                    try {
                        // A NotFoundException is swallowed so the next set can be tried. With only
                        // one set, a single rejection ends the loop.
                        searchable.getSearcher().identify(this.port);
                        return null;
                    } catch (NotFoundException ignored) {
                    }
                }
            } while (false);
        // This is reached when exclusive is false or when identify rejected every parameter set.
        throw new NoSuchDeviceException("Устройство на порте " + this.port.getName() + " не является " +
                DeviceType.CdmStub);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.CdmStub;
    }

    @Override
    public final void open() throws IOException {
    }

    @Override
    public final void close() {
    }
}
