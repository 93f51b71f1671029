/*
 * Cash acceptor driver with device type 3 whose run step only sets state code 2 and then returns.
 */
package ru.torteza.hardware.bvr.dev.driver;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.io.serial.SerialPort;

public class Driver extends BaseCashAcceptorDriver
{
    /**
     * The options and currency arguments are accepted but never stored.
     */
    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log)
    {
        super(new DeviceId((short)3, type, (short)0), port, log);
    }

    @Override
    protected void _run() throws InterruptedException
    {
        setStateCode(2);
    }
}
