/*
 * Builds device components from a serial port, a currency code and either a counter directory or a
 * ready Serializator. The directory form wraps a FileSet, named by the device category followed by
 * ".0{0}", in a DurableSerializator. Both public forms wrap the currency in a CurrencyConfig and
 * end in the abstract create that each concrete factory implements.
 */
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

public abstract class CashProcessingDeviceFactory implements DeviceFactory
{

    /**
     * Carries the currency code to the subclass create; the constructor stores it without checks.
     */
    public static class CurrencyConfig
    {

        private final String currency;

        public CurrencyConfig(String currency)
        {
            this.currency = currency;
        }

        public final String getCurrency()
        {
            return currency;
        }

    }

    public final DeviceComponents create(SerialPort port, String currency, String counterDir,
            Logger log) throws CreatingException
    {
        // Path and lock errors from opening the counter files are rethrown as CreatingException,
        // leaving that as the only checked exception create throws.
        try
        {
            return create(port, currency,
                    new DurableSerializator(
                            new FileSet(counterDir, getDeviceDescription().getCategory() + ".0{0}")),
                    log);
        } catch (WrongPathException | PathLockException ex)
        {
            throw new CreatingException(ex);
        }
    }

    public final DeviceComponents create(SerialPort port, String currency, Serializator szt,
            Logger log) throws CreatingException
    {
        return create(port, szt, log, new CurrencyConfig(currency));
    }

    protected abstract DeviceComponents create(SerialPort port, Serializator szt, Logger log,
            CurrencyConfig config) throws CreatingException;

}
