/*
 * Registers the GPT acceptor. DESCRIPTION names its type and protocol and also provides the
 * DeviceId type used by Driver. create builds a Driver with the currency taken from the external
 * params, and createSearchable supplies the port probe.
 */
package ru.torteza.hardware.bvr.gpt22;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {
    public final static DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "gpt22", "GPT Aurora", "GPT-Enhanced Serial Protocol v2.2");

    @Override
    protected CashProcessingDeviceDriver create(SerialPort port, Serializator szt, Logger log, ExtParams params) {
        return new Driver(port, szt, params.getCurrency(), log);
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
