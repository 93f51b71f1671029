package ru.torteza.hdw.dev.cpd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.DurableSerializator;
import ru.torteza.storage.io.FileSet;
import ru.torteza.storage.io.PathLockException;
import ru.torteza.storage.io.Serializator;
import ru.torteza.storage.io.WrongPathException;

/**
 * The class, witch must be implemented from writing a driver for Cash Acceptor and Disparser device.
 */
public abstract class CashProcessingDeviceFactory implements DeviceFactory
{

    /**
     * create driver driver using file serializer.
     * The class using the control file for control of a current quantity of stored cash and service counters.
     *
     * @param port the serial port
     * @param currency the currency
     * @param counterDir the directory for the control file
     * @param log - the logger
     * @return the driver
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public final CashProcessingDeviceDriver create(SerialPort port, String currency, String counterDir, Logger log) throws CreatingException
    {
        // Builds a durable file-backed serializator in counterDir. The file name pattern is the
        // device category followed by ".0{0}".
        try {
            return create(
                    port,
                    currency,
                    new DurableSerializator(new FileSet(counterDir, getDeviceDescription().getCategory() + ".0{0}")),
                    log);
        } catch (WrongPathException | PathLockException ex) {
            // Both path failures are wrapped, so callers only ever handle CreatingException.
            throw new CreatingException(ex);
        }
    }

    /**
     * create driver driver using <code>ru.torteza.storage.io.Serializator</code> for save
     * a current quantity of stored cash and service counters.
     *
     * @param port the serial port
     * @param currency the currency
     * @param sztr the serializator
     * @param log the logger
     * @return the driver
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public final CashProcessingDeviceDriver create(SerialPort port, String currency, Serializator sztr, Logger log) throws CreatingException
    {
        // The currency is packed into ExtParams, so subclasses receive every extra setting through
        // one object. Because both public overloads are final, a driver implements only the
        // protected create.
        return create(
                port,
                sztr,
                log,
                new ExtParams(currency));
    }

    /**
     * create driver driver using <code>ru.torteza.storage.io.Serializator</code> for save
     * a current quantity of stored cash and service counters.
     *
     * @param port the serial port
     * @param sztr the serializator
     * @param logger the logger
     * @param params the extra params
     * @return the driver
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    protected abstract CashProcessingDeviceDriver create(SerialPort port, Serializator sztr, Logger logger, ExtParams params) throws CreatingException;

    /**
     * a container for current params
     */
    protected static class ExtParams
    {

        /**
         * Final and set once in the constructor, so an ExtParams never changes after it is built.
         */
        private final String currency;

        public ExtParams(String currency)
        {
            this.currency = currency;
        }

        public String getCurrency()
        {
            return currency;
        }
    }
}
