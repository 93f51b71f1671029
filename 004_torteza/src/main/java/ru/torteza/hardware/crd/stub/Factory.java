/*
 * Gives out the stub card reader. Because it returns itself as its serial factory, a request
 * through getSerialFactory reaches the create method of this same object. Every create makes a new
 * Driver with default options.
 */
package ru.torteza.hardware.crd.stub;

import org.slf4j.Logger;

import ru.torteza.hardware.crd.stub.driver.Driver;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.crd.AbstractCardReaderFactory;
import ru.torteza.hdw.dev.crd.CardReaderOptions2;
import ru.torteza.hdw.dev.crd.CardReaderProvider;
import ru.torteza.hdw.dev.crd.SerialCardReaderFactory;
import ru.torteza.io.serial.SerialPort;

/**
 * Builds the card reader stand-in of type stub, whose tracks come from the StubApp window. The
 * same instance acts as its own serial factory.
 */
public class Factory extends AbstractCardReaderFactory implements SerialCardReaderFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("crd", "stub", "STUB");

    @Override
    public SerialCardReaderFactory getSerialFactory() {
        // The object serves as both the reader factory and the serial factory, so this method and
        // create work together.
        return this;
    }

    @Override
    public CardReaderProvider create(final SerialPort port, final Logger log) {
        // The slf4j logger is mapped to the log4j logger of the same name that the Driver expects.
        return new Driver(port, new CardReaderOptions2(), org.apache.log4j.Logger.getLogger(log.getName()));
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new ru.torteza.hardware.crd.stub.search.Searchable();
    }
}
