/*
 * Registers this reader driver with the card-reader lookup. DESCRIPTION names it, and
 * getSerialFactory returns the factory itself so that create can build a CardReader on a given
 * serial port and logger. createSearchable returns a new Sankyo3k5Searcher.
 */
package ru.torteza.hardware.crd.sankyo3k5;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.crd.AbstractCardReaderFactory;
import ru.torteza.hdw.dev.crd.CardReaderProvider;
import ru.torteza.hdw.dev.crd.SerialCardReaderFactory;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractCardReaderFactory implements SerialCardReaderFactory {
    
    /**
     * Also read by CardReader, whose DeviceId takes its type from here.
     */
    public static final DeviceDescription DESCRIPTION 
            = new DeviceDescription("crd", "sankyo3k5", "Sankyo 3k5/3k7/3k9");
    
    @Override
    public SerialCardReaderFactory getSerialFactory() {
        return this;
    }

    @Override
    public CardReaderProvider create(final SerialPort port, final Logger log) {
        // Each call builds a new reader, which throws NullPointerException when port or log is
        // null.
        return new CardReader(port, log);
    }
    
    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new Sankyo3k5Searcher();
    }
    
    
}
