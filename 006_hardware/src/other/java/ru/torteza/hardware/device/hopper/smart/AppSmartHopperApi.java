/*
 * Adapter that drives a SmartHopper through an SSP protocol object built over the given serial
 * port. It offers one fixed setting, 9600 baud, 8 data bits, 1 stop bit, no parity, and always
 * reports the SmartHopper device type. look() throws NoSuchDeviceException on every path, after
 * first pushing each setting to the port when preferred is true. open and close pass straight
 * through to the SSP object.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class AppSmartHopperApi implements SerialDeviceApi {
	/**
	 * One-element array, returned as is by getAvailableParameters and walked by look.
	 */
	private final SerialParams[] params;
	private final SerialPort port;
	private final SSPApi api;
	public AppSmartHopperApi(SerialPort port) {
		this.port = port;
		this.api = new SSPApi(port, 16, Logger.getLogger("payout"));
		this.params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return params;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		// With the single entry, this leaves the port at 9600 8N1 before the throw below.
		if (preferred)
			for (SerialParams sp : getAvailableParameters())
				port.putParams(sp);

		throw new NoSuchDeviceException("Device on port " + port.getName() + " is not SmartHopper");
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.SmartHopper;
	}

	@Override
	public void open() throws IOException {
		api.open();
	}

	@Override
	public void close() {
		api.close();
	}
}
