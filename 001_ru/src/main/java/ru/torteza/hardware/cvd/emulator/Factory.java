/*
 * Registers the emulator implementation: it exposes a fixed description and descriptor, and it
 * builds an EmulatorDevice only after checking that the configuration holds an emulator section
 * with at least one test case.
 */
package ru.torteza.hardware.cvd.emulator;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.AbstractImplementationFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CvdDescriptor;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractImplementationFactory {

	public static final DeviceDescription DESCRIPTION 
		= new DeviceDescription("cvd", "emulator", "Obvarel emulator");

	public static final CvdDescriptor DESCRIPTOR	= new CvdDescriptor(1);

	/**
	 * Checking here means a missing or empty emulator setup surfaces as CreatingException before
	 * EmulatorDevice's own constructor checks run.
	 */
	@Override
	public CardDispenserDriver create(DispenserConfiguration config) throws CreatingException {
		if(config.getEmulatorConfig()==null) {
			throw new CreatingException("Emulator config is not found");
		} else if(config.getEmulatorConfig().getTestCases()==null || config.getEmulatorConfig().getTestCases().length==0)  {
			throw new CreatingException("Emulator test cases are not found");
		} else {		
			return new EmulatorDevice(config);
		} 
	}

	@Override
	public DeviceDescription getDeviceDescription() {
		return DESCRIPTION;
	}

	/**
	 * Returns null, so no searcher is provided, and createChecker below likewise provides no port
	 * checker.
	 */
	@Override
	public Searchable createSearchable() {
		return null;
	}

	@Override
	public PortChecker createChecker(final SerialPort port) {
		return null;
	}

}
