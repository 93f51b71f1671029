/*
 * Publishes the description of the ID003 acceptor driver and builds its driver and its port probe.
 * The driver takes its device type from DESCRIPTION. Searchable returns DESCRIPTION when a probe
 * matches this device.
 */
package ru.torteza.hardware.bvr.id003;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Id003Factory extends CashProcessingDeviceFactory {



    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr","id003","ID003","Driver for cash acceptors with ID003");

    /**
     * Takes only the currency from the extended params; the port, serializer and logger pass
     * straight to the driver.
     */
    @Override
    protected CashProcessingDeviceDriver create(SerialPort port, Serializator szt, Logger log, ExtParams params) {
        return new Id003Driver(port, params.getCurrency(), szt, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new Searchable();
    }
}
