/*
 * Resets a one-byte-reply device by sending it two commands ten seconds apart, with the port open
 * only for that call. The DeviceInfo built in the constructor is returned unchanged.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;

/**
 * <p>
 * Класс работы с устройством watchdog Karat1
 * </p>
 *
 */
public final class Karat1Watchdog extends EventDispatcher {

    private final DeviceInfo info;
    private final Karat1Protocol protocol;
    private final Logger log = Logger.getLogger("watchdog");

    public Karat1Watchdog(SerialPort port) {
        log.setAdditivity(false);
        this.protocol = new Karat1Protocol(port);
        this.info = new DeviceInfo(DeviceType.Karat1);
        info.setVendor("Karat2");
        info.setPort(port.getName());
    }

    @Override
    public void reset() throws IOException {
        // Neither reply is checked. An IOException from open or from a query is rethrown after the
        // finally block has closed the port.
        try{
            protocol.open();
            protocol.query(0x10);
            try {
                Thread.sleep(10000);
                protocol.query(0xFF);
            } catch (InterruptedException e) {
                // An interrupt during the wait skips the second command and sets the interrupt
                // flag again for the caller.
                Thread.currentThread().interrupt();
            }
        }catch(IOException e){
            throw e;
        }finally{
            protocol.close();
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return info;
    }

}
