/*
 * Represents a hopper on a serial port and drives it through a HopperManager built over that port.
 * A null port is rejected at construction. detectType probes the device with each stored serial
 * setting and reports the hopper type on the first status request that succeeds. open and close
 * delegate to the manager.
 */
package ru.torteza.hardware.device.hopper.sch2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.cctalk.v2.hopper.HopperManager;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Sch2Hopper implements SerialDevice {
    private SerialPort port;
    private HopperManager protocol;
    private SerialParams[] serialSettings;




    public Sch2Hopper(SerialPort port) {
        if (port == null) throw new NullPointerException("SerialPort");
        this.port = port;
        this.protocol = new HopperManager(port, Logger.getLogger("hopper"));
        // Only one setting is offered: 9600 baud, eight data bits, one stop bit and no parity.
        this.serialSettings = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return this.serialSettings;
    }

    @Override
    public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
        // Without force no probe is made and the method always throws.
        if (force) {
            for (SerialParams sp : serialSettings) {
                port.putParams(sp);
                try {
                    port.open();

                    protocol.requestBlock(3).getStatus();
                    return DeviceType.SCH2Hopper;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after both success and failure, so the port is closed once detection
                    // finishes.
                    port.close();
                }
            }
        }
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not SCH2 Hopper");
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.SCH2Hopper;
    }

    @Override
    public final void open() throws IOException {
        this.protocol.open();
    }

    @Override
    public final void close() {
        this.protocol.close();
    }


}
