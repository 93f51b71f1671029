/*
 * Creates SSP bill acceptor drivers and supplies components, the adapter that the smpt, dev and
 * manual factories also use to wrap their drivers. create builds a Driver and passes it to
 * components. The returned DeviceComponents asks that driver for its device, control and threads
 * on each call.
 */
package ru.torteza.hardware.bvr.ssp;

import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hardware.bvr.ssp.driver.Driver;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cpd.CashProcessingDevice;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DenominationSource;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.hdw.dev.cpd.DriverControl;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

/**
 * Creates ITL SSP bill acceptor drivers (type ssp). The driver keeps no counters on disk, so the
 * serializator is not used.
 */
public class Factory extends CashProcessingDeviceFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "ssp", "SSP");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator szt, Logger log, CashProcessingDeviceFactory.CurrencyConfig params) {
        // szt is ignored; the currency comes from params, and logging goes through a log4j logger
        // named after the slf4j one.
        return components(new Driver(DESCRIPTION.getType(), port, new BvrOptions(null), params.getCurrency(),
                org.apache.log4j.Logger.getLogger(log.getName())));
    }

    /**
     * The components of an older-generation acceptor driver: its device, control and threads; it
     * counts no denominations of its own.
     */
    public static DeviceComponents components(final CashProcessingDeviceDriver driver) {
        return new DeviceComponents() {
            @Override
            public CashProcessingDevice getDevice() {
                return driver.getCashProcessingDevice();
            }

            @Override
            public DriverControl getDriverControl() {
                return driver.getDriverControl();
            }

            @Override
            public DenominationSource getCounter() {
                // Always null, so callers of getCounter must allow for a missing counter on every
                // driver wrapped here.
                return null;
            }

            @Override
            public List<Thread> getThreads() {
                return driver.getThreads();
            }
        };
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        // The smpt, dev and manual factories return null here; this type has a searchable of its
        // own.
        return new ru.torteza.hardware.bvr.ssp.search.Searchable();
    }
}
