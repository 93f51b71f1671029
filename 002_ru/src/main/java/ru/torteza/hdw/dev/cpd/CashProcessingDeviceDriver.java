package ru.torteza.hdw.dev.cpd;

import java.util.List;

/**
 * The interface for drivers
 */
public interface CashProcessingDeviceDriver
{
    /**
     * return the cash processing device
     * @return the cash processing device
     */
    public CashProcessingDevice getCashProcessingDevice();

    /**
     * get the driver control
     * @return the driver control
     */
    public DriverControl getDriverControl();

    /**
     * get extra acceptor.
     * @return acceptor or null
     */
    public ExtraAcceptor getExtraAcceptor();

    /**
     * return the list of threads created by the current driver
     * @return the list of created threads
     */
    public List<Thread> getThreads();
}
