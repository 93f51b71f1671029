/*
 * Supplies the directory-based create of CashDispenserDeviceFactory. It opens a durable file set
 * in that directory and hands it to the serializator-based create, which subclasses implement.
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

    public final CashDispenserDriver create(SerialPort port, String counterDir, Logger log) throws CreatingException {
        try {
            // The file name pattern is the device category followed by .0{0}, inside counterDir.
            DurableSerializator f = new DurableSerializator(new FileSet(counterDir, getDeviceDescription().getCategory() + ".0{0}"));
            return create(port, f, log);
        } catch (WrongPathException ex) {
            // Both path failures and lock failures are rethrown as CreatingException, keeping the
            // original as the cause.
            throw new CreatingException(ex);
        } catch (PathLockException ex) {
            throw new CreatingException(ex);
        }
    }

}
