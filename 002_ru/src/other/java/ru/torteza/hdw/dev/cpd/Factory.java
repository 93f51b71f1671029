package ru.torteza.hdw.dev.cpd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cpd.vrt.VirtualCoinDriver;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.DurableSerializator;
import ru.torteza.storage.io.FileSet;
import ru.torteza.storage.io.PathLockException;
import ru.torteza.storage.io.Serializator;
import ru.torteza.storage.io.WrongPathException;

/**
 * the factory for the bv drivers
 */
public class Factory
{

    /**
     * create note device
     *
     * @param type a driver name
     * @param port the serial port interface
     * @param currency the currency
     * @param counterDir the directory for a file serializer
     * @param logger the logger
     * @return the device
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public static final CashProcessingDeviceDriver createNote(String type, SerialPort port, String currency, String counterDir, Logger logger) throws CreatingException
    {
        // "bvr" is the lookup class for note devices, and type selects the driver within it. The
        // counter file is created in counterDir.
        return get("bvr", type).create(port, currency, counterDir, logger);
    }

    /**
     * create note device
     *
     * @param type a driver name
     * @param port the serial port interface
     * @param currency the currency
     * @param sztr the serializator
     * @param logger the logger
     * @return the device
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public static final CashProcessingDeviceDriver createNote(String type, SerialPort port, String currency, Serializator sztr, Logger logger) throws CreatingException
    {
        // A ready serializator is passed in, so no counter file is opened here and no path
        // exception can arise.
        return get("bvr", type).create(port, currency, sztr, logger);
    }

    /**
     * create coin device
     *
     * @param type a driver name
     * @param port the serial port interface
     * @param currency the currency
     * @param counterDir the directory for a file serializer
     * @param logger the logger
     * @return the device
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public static final CashProcessingDeviceDriver createCoin(String type, SerialPort port, String currency, String counterDir, Logger logger) throws CreatingException
    {
        // Same flow as createNote, but the lookup class is "cvr" for coin devices.
        return get("cvr", type).create(port, currency, counterDir, logger);
    }

    /**
     * create coin device
     *
     * @param type a driver name
     * @param port the serial port interface
     * @param currency the currency
     * @param sztr the serializater
     * @param logger the logger
     * @return the device
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public static final CashProcessingDeviceDriver createCoin(String type, SerialPort port, String currency, Serializator sztr, Logger logger) throws CreatingException
    {
        return get("cvr", type).create(port, currency, sztr, logger);
    }

    /**
     * create virtual coin device
     *
     * @param counterDir the directory for a file serializer
     * @param logger the logger
     * @return the device
     * @throws CreatingException an overprinted <code>BaseException</code>. In a case when the creation failed.
     */
    public static final VirtualCoinDriver createVirtualCoin(String counterDir, Logger logger) throws CreatingException
    {
        // Path lock and path errors are rethrown as CreatingException, matching the other create
        // methods.
        try {
            // This bypasses HardwareLookup and builds the driver directly. It uses the fixed file
            // pattern "cvr.0{0}" instead of a device category.
            return new VirtualCoinDriver(new DurableSerializator(new FileSet(counterDir, "cvr.0{0}")), logger);
        } catch (PathLockException | WrongPathException ex) {
            throw new CreatingException(ex);
        }
    }

    /**
     * Fails with CreatingException instead of returning null, so callers can call create on the
     * result directly. The message names both lookup keys.
     */
    private static CashProcessingDeviceFactory get(String deviceClass, String type) throws CreatingException
    {
        CashProcessingDeviceFactory factory = HardwareLookup.lookupCpd(deviceClass, type);
        if (factory == null) {
            throw new CreatingException("Factory for class='" + deviceClass + "' and type='" + type + "' is not found");
        }
        return factory;
    }
}
