/*
 * Base for device factories that build a CashInDriver on a serial port with file-backed storage.
 * The two public create methods narrow the arguments step by step. A root directory becomes a
 * FileStorageIo, and the store id becomes a DeviceKey. The protected create that subclasses
 * implement then does the construction. Path and lock failures while opening storage are wrapped
 * as CreatingException.
 */
package ru.torteza.hdw.dev.cpd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.FileStorageIo;
import ru.torteza.storage.io.PathLockException;
import ru.torteza.storage.io.StorageIo;
import ru.torteza.storage.io.StoragePath;
import ru.torteza.storage.io.WrongPathException;

public abstract class CashProcessingDeviceFactory implements DeviceFactory
{
    @Override
    public PortChecker createChecker(SerialPort port)
    {
        return null;
    }

    @Override
    public DeviceDescription getDeviceDescription()
    {
        return null;
    }

    public final CashInDriver create(SerialPort port, String storeId,
                                     final String extRoot, Logger log)
            throws CreatingException
    {
        try {
            // The storage path is built under extRoot from the description's prefix followed by
            // the literal suffix ".0{0}".
            return create(port, storeId, new FileStorageIo(new StoragePath(extRoot,
                    getDeviceDescription().getPrefix() + ".0{0}")), log);
        } catch (WrongPathException | PathLockException e) {
            throw new CreatingException(e);
        }
    }

    public final CashInDriver create(SerialPort port, String storeId,
                                     StorageIo io, Logger log)
            throws CreatingException
    {
        return create(port, io, log, new DeviceKey(storeId));
    }

    protected abstract CashInDriver create(SerialPort port, StorageIo io,
                                                       Logger log, DeviceKey key)
            throws CreatingException;

    /**
     * Carries the store id only as a name, with no checks or equality of its own.
     */
    protected static class DeviceKey
    {
        private final String name;

        public DeviceKey(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }
}
