/*
 * Resets a two-byte-reply device by sending 0xE3, waiting ten seconds and then sending 0x1C, with
 * the port open only for that sequence. The DeviceInfo built in the constructor is returned
 * unchanged.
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
 * Класс работы с устройством watchdog Karat2
 * </p>
 */
public final class Karat2Watchdog extends EventDispatcher {

    private final DeviceInfo info;
    private final Karat2Protocol protocol;
    private final Logger log = Logger.getLogger("watchdog");

    public Karat2Watchdog(SerialPort port) {
        log.setAdditivity(false);
        this.protocol = new Karat2Protocol(port);
        this.info = new DeviceInfo(DeviceType.Karat2);
        info.setVendor("Karat2");
        info.setPort(port.getName());
    }

    @Override
    public void reset() throws IOException {
        // Neither reply is checked. An IOException is rethrown after the finally block has closed
        // the port.
        try{
            protocol.open();
            protocol.query(0xE3);
            try {
                Thread.sleep(10000);
                protocol.query(0x1C);
            } catch (InterruptedException e) {
                // An interrupt during the wait skips 0x1C and keeps the interrupt flag set for the
                // caller.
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
