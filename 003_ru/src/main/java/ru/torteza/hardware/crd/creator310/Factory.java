/*
 * Supplies the framework with a Creator 310 card reader on a serial port. The factory returns
 * itself as its own serial factory, hands out one shared DeviceDescription, and makes a new
 * Creator310Detector on each createSearchable call.
 */
package ru.torteza.hardware.crd.creator310;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.crd.AbstractCardReaderFactory;
import ru.torteza.hdw.dev.crd.CardReaderProvider;
import ru.torteza.hdw.dev.crd.SerialCardReaderFactory;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractCardReaderFactory implements SerialCardReaderFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("crd", "creator310", "Creator 310");

    @Override
    public SerialCardReaderFactory getSerialFactory() {
        return this;
    }

    @Override
    public CardReaderProvider create(SerialPort port, Logger log) {
        // Each call builds a new reader bound to the given port and logger, and nothing is cached.
        return new Creator310CardReader(port, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }
    
    @Override
    public Searchable createSearchable() {
        return new Creator310Detector();
    }

}
