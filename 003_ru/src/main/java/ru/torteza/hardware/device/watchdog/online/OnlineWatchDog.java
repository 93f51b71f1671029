/*
 * Presents an Online watchdog to the event-dispatching layer with fixed device info: vendor and
 * model "Online" plus the port name. Reset opens the connection, sends the assert byte, holds it
 * for 10 seconds, sends the release byte and always closes the port.
 */
package ru.torteza.hardware.device.watchdog.online;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;

public final class OnlineWatchDog extends EventDispatcher {

    private final OnlineConnection con;
    private final DeviceInfo info;

    public OnlineWatchDog(SerialPort port) {
        super();

        this.con = new OnlineConnection(port);
        this.info = new DeviceInfo(DeviceType.Online);
        info.setVendor("Online");
        info.setModel("Online");
        info.setPort(port.getName());
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public final synchronized void reset() throws IOException {
        try {
            con.open();
            con.assertLine();
            Thread.sleep(10000);
            con.releaseLine();
        } catch (Exception e) {
            throw new IOException (e);
        } finally {
            con.close();
        }
    }
}
