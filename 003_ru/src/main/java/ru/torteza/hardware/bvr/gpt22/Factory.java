/*
 * Supplies the GPT Aurora validator driver to the cash processing framework. It provides the
 * driver's description, a GptSearcher for port detection, and a Gpt22Validator built for each
 * port.
 */
package ru.torteza.hardware.bvr.gpt22;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "gpt22", "GPT Aurora",
            "GPT-Enhanced Serial Protocol v2.2");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator szt, Logger log, CurrencyConfig params) {
        return new Gpt22Validator(port, szt, params.getCurrency(), log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new GptSearcher();
    }

}
