/*
 * Presents a serial port as a SmartHopper device. The constructor builds a payout protocol object
 * over the port with a "payout" logger and fixes one port setting: 9600 baud, eight data bits, one
 * stop bit, no parity. Detection works on the port directly, while open and close go through the
 * protocol object.
 */
package ru.torteza.hardware.device.hopper.payout2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.essp.SmartPayoutDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class SmartHopperDevice implements SerialDevice {

    private final SerialPort port;
    private final SmartPayoutDevice protocol;

    private final SerialParams[] serialParams;

    public SmartHopperDevice(final SerialPort port) {
	this.port = port;
	this.protocol = new SmartPayoutDevice(port, 16, Logger.getLogger("payout"));
	this.serialParams = new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) };
    }

    @Override
    public final SerialParams[] getSerialParams() {
	return this.serialParams;
    }

    @Override
    public final DeviceType detectType(final boolean preferred) throws NoSuchDeviceException {
	// Only a preferred probe tests the port; otherwise, or when every parameter set fails,
	// NoSuchDeviceException is thrown.
	if (preferred) {
	    for (final SerialParams sp : this.serialParams) {
		this.port.putParams(sp);
		try {
		    this.port.open();
		    this.protocol.enable();
		} catch (IOException ex) {
		    ex.printStackTrace();
		    // try the next set of port parameters
		    continue;
		} finally {
		    // Runs on both the continue path and the return path, so the port is closed after each
		    // probe, including the successful one.
		    this.port.close();
		}
		return DeviceType.SmartHopper;
	    }
	}
	throw new NoSuchDeviceException("Device on port " + this.port.getName() + " is not SmartHopper");
    }

    @Override
    public final DeviceType getType() {
	return DeviceType.SmartHopper;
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
