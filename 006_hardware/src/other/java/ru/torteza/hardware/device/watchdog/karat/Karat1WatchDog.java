/*
 * Resets a modem through a Karat1 relay board on a serial port. resetModem opens the port, writes
 * mask 0x10, waits ten seconds, writes 0xFF, and closes the port in every case. Device info is
 * fixed at construction from the port name.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class Karat1WatchDog extends BaseWatchDog {

    private final DeviceInfo info;
    private final Karat1Api api;
    private final Logger log = Logger.getLogger("watchdog");

    public Karat1WatchDog(SerialPort port) {
        // Turning off additivity stops the shared "watchdog" logger from passing events to parent
        // appenders, and this applies to every user of that logger name.
        log.setAdditivity(false);
        api = new Karat1Api(port);

        info = new DeviceInfo(DeviceType.Karat1);
        info.setVendor("Karat2");
        info.setPort(port.getName());
    }

    @Override
    public void resetModem() throws IOException {
        try {
            api.open();
            api.modifyRelayMask(0x10); // on
            try {
                Thread.sleep(10_000L);
                api.modifyRelayMask(0xFF); // off
            } catch (InterruptedException ex) {
                // An interrupt during the wait skips the 0xFF write and restores the interrupt
                // flag, while finally still closes the port.
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }
}
