/*
 * A watchdog that keeps its connection closed between keep-alives: each reset opens the
 * connection, sends one ping and closes it again. The device info is filled in once by the
 * constructor, taking its port from the serial port's name.
 */
package ru.torteza.hardware.device.watchdog.platix;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;

/**
 * The Platix watchdog: each reset sends the keep-alive frame over {@link PlatixConnection}.
 */
public final class PlatixWatchDog extends EventDispatcher {

    private final PlatixConnection con;
    private final DeviceInfo info;

    public PlatixWatchDog(SerialPort port) {
        this.con = new PlatixConnection(port);
        this.info = new DeviceInfo(DeviceType.Platix);
        info.setVendor("Platix");
        info.setModel("Platix");
        info.setPort(port.getName());
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public final synchronized void reset() throws IOException {
        // The close in finally releases the connection even when open or the ping throws;
        // synchronized keeps two resets from using the connection at once.
        try {
            con.open();
            con.sendPing();
        } finally {
            con.close();
        }
    }
}
