/*
 * Builds SmartCardIoReader drivers on top of the default PC/SC terminal list from
 * javax.smartcardio. The class returns itself from both getSerialFactory and getHIDFactory. Both
 * create methods ignore their port or USB arguments and build the same kind of reader.
 * createSearchable returns null, so this reader has no port search.
 */
package ru.torteza.hardware.crd.smartcardio;

import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.crd.AbstractCardReaderFactory;
import ru.torteza.hdw.dev.crd.CardReaderProvider;
import ru.torteza.hdw.dev.crd.HidCardReaderFactory;
import ru.torteza.hdw.dev.crd.SerialCardReaderFactory;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractCardReaderFactory implements HidCardReaderFactory, SerialCardReaderFactory {

    public static final DeviceDescription DESCRIPTION =
            new DeviceDescription("crd", "smartcardio", "PC/SC driver");

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public SerialCardReaderFactory getSerialFactory() {
        return this;
    }

    @Override
    public HidCardReaderFactory getHIDFactory() {
        return this;
    }

    @Override
    public CardReaderProvider create(SerialPort port, Logger logger) throws CreatingException {
        // The port is not used. Each call builds a new reader over
        // TerminalFactory.getDefault().terminals(), and the reader picks a terminal with a card
        // itself while polling.
        return new SmartCardIoReader(TerminalFactory.getDefault().terminals(), logger);
    }

    /**
     * Create new device using logger.
     *
     * @param vendorId     Vendor ID
     * @param productId    Product ID
     * @param serialNumber Serial number
     * @param logger       Logger for device
     * @return New device
     */
    @Override
    public CardReaderProvider create(Integer vendorId, Integer productId,
                                     String serialNumber, Logger logger) throws CreatingException {
        // vendorId, productId and serialNumber are not used, so this builds the same reader as the
        // serial create method.
        return new SmartCardIoReader(TerminalFactory.getDefault().terminals(), logger);
    }

    /**
     * Поиск не поддерживается
     */
    @Override
    public Searchable createSearchable() {
        return null;
    }
}
