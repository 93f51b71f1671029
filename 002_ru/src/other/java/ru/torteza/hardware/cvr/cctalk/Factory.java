/*
 * Registers the coin acceptor driver under the description "cvr"/"cctalk"/"CCTALK". It builds a
 * Driver for a given port and a Searchable to probe ports for the device.
 */
package ru.torteza.hardware.cvr.cctalk;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {

    /**
     * Shared by Driver for its DeviceId type and returned by Searchable when a device is detected.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvr", "cctalk", "CCTALK");

    @Override
    protected CashProcessingDeviceDriver create(SerialPort port, Serializator szt, Logger log, ExtParams exParams) {
      // The extra parameters are not used; the driver needs only the port, serializator and
      // logger.
      return new Driver(port, szt, log);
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
