/*
 * Adds a serial port to the base cash-in driver. The port is described in the start log and closed
 * when the loop ends. Subclasses still supply runLoop but cannot replace run, which repeats the
 * base loop handling around the port.
 */
package ru.torteza.hdw.dev.cpd.driver;

import org.slf4j.Logger;

import ru.ralriro.model.hardware.DeviceId;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;
import ru.torteza.storage.io.StorageIo;

public abstract class SerialCashInDriver extends AbstractCashInDriver
{
    private final SerialPort port;

    public SerialCashInDriver(DeviceId deviceId, SerialPort port,
                              StorageIo io, Logger logger)
    {
        super(deviceId, io, logger);

        this.port = port;
    }

    @Override
    public final void run()
    {
        logger.info("Start cash acceptor driver");
        logger.info("Port: {}", SerialPortInfo.describe(port));
        logger.info("Driver: {}, number: {}",
                getDeviceId().getType(), getDeviceId().getNumber());
        logStore(cashStore);
        markActivity();

        try
        {
            runLoop();
        }
        catch (InterruptedException e)
        {
            // игнорируем и завершаем
            Thread.currentThread().interrupt();
        }
        catch (Throwable e)
        {
            logger.error("Unknown error", e);
            setErrorCode(-7);
        }
        onStop();
        // The port is closed after onStop, so onStop can still use it; a null port passed to the
        // constructor is skipped.
        if(port!=null)
            port.close();
        logger.info("Stop thread");
    }
}
