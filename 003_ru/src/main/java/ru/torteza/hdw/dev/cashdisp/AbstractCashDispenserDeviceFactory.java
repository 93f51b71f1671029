/*
 * Base for dispenser factories that turns a counter directory into a DurableSerializator and hands
 * it to the subclass's serializator-based create.
 */
package ru.torteza.hdw.dev.cashdisp;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.DurableSerializator;
import ru.torteza.storage.io.FileSet;
import ru.torteza.storage.io.PathLockException;
import ru.torteza.storage.io.WrongPathException;

public abstract class AbstractCashDispenserDeviceFactory implements CashDispenserDeviceFactory {

    @Override
    public final CashDispenserDevice create(SerialPort port, String counterDir, Logger logger) throws CreatingException {
        try {
            // The file set is named after the category reported by getDeviceDescription, with the
            // pattern ".0{0}" passed on to FileSet.
            return create(port, new DurableSerializator(new FileSet(counterDir, getDeviceDescription().getCategory() + ".0{0}")), logger);
        } catch (WrongPathException | PathLockException ex) {
            throw new CreatingException(ex);
        }
    }

}
