package ru.torteza.hdw.dev.cpd;

import java.util.List;

/**
 * Groups what a created device consists of: the device, its driver control, its counter and its
 * threads.
 */
public interface DeviceComponents
{

    public CashProcessingDevice getDevice();

    public DriverControl getDriverControl();

    public DenominationSource getCounter();

    public List<Thread> getThreads();

}
