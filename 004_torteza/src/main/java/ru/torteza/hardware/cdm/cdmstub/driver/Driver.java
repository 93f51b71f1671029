package ru.torteza.hardware.cdm.cdmstub.driver;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.hdw.dev.cashdisp.boxed.BoxDispense;
import ru.torteza.hdw.dev.cashdisp.impl.v2.BoxedCoinDispenserDriver;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

/**
 * Stub cash dispenser driver. Every hardware hook is empty, so no command is ever sent over the
 * serial port.
 */
public class Driver extends BoxedCoinDispenserDriver {

	public Driver(String driverName, SerialPort serialPort, Serializator serializator, CashDispenserDescriptor descriptor, Logger log) {
		super(new DeviceId((short) 18, driverName, (short) 0), serialPort, serializator, descriptor, log);
	}

	@Override
	protected void checkConnection() throws IOException {
		// stub
	}

	@Override
	protected BoxDispense[] makeDispense(int[] counts) throws IOException {
		// stub
		return null;
	}

	@Override
	protected void checkState() throws IOException {
		// stub
	}

	@Override
	protected void processConnectionError() {
		// stub
	}

	/**
	 * Every box always reports as working, so no box is ever set aside as faulty.
	 */
	@Override
	protected boolean isBoxWorkingProperly(short boxNo) {
		// stub method
		return true;
	}

}
