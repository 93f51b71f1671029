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
 * Stub cash dispenser driver. No command is ever sent over the serial port: the stub reports a
 * working state and each box gives all that is asked of it.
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
		BoxDispense[] res = new BoxDispense[counts.length];
		for (int i = 0; i < counts.length; i++)
			res[i] = new BoxDispense(counts[i], counts[i], 0, 0);
		return res;
	}

	@Override
	protected void checkState() throws IOException {
		setStateCode(0);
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
